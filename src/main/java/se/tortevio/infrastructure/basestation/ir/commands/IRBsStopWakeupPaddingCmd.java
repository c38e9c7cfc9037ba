/*
 * Sends the request bytes of a given Frame as a TD_TRIRPL command and checks the reply's command
 * id. The constructor passes true and 50 to BSCommand. The caller's waitForResponse flag is
 * returned by isTransmissionHoldMode.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsStopWakeupPaddingCmd extends BSCommand {

    private static final Logger log = LogManager.getLogger(IRBsStopWakeupPaddingCmd.class);
    /**
     * getFrame reads this frame's request bytes on each call, not at construction.
     */
    private Frame frame;
    private boolean waitForResponse = false;

    
    public IRBsStopWakeupPaddingCmd(Basestation bs, Frame frame,boolean waitForResponse) {
        super(bs, BasestationCommand.TD_TRIRPL, null,true,50);
        this.frame = frame;
        this.waitForResponse = waitForResponse;
       
    }

    @Override
    public IRFrame getFrame() {
        currentFrame = new IRFrame(this, frame.getRequestFrameBytes());
        return currentFrame;
    }

    

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // A reply with a mismatched command id is logged and raised as BadResponseException. A
        // matching reply needs no further processing.
        if (!isExpectedFrameCommandId(frame)) {
            log.error("E80186 : " + bs.getAddress() + " frame TRX Frame Type is wrong. Sent "
                    + getName() + " Recived "
                    + this.getFrameCommandId(frame) + ", expected " +
                    BasestationCommand.TD_TRXLOCCMD.getValue());
            throw new BadResponseException(bs.getAddress() + " frame TRX Frame Type is wrong. Sent "
                    + getName() + "Recived "
                    + this.getFrameCommandId(frame));
        }
    }

    @Override
    public String getName() {
        return "IRBsStopWakeupPaddingCmd";
    }

    @Override
    public boolean isTransmissionHoldMode() {
        // The constructor always overwrites the field's initial false, so this returns exactly the
        // value passed in.
        return waitForResponse;
    }
    
    
    

  
}
