/*
 * Sends a transceiver set-parameter frame wrapped in a basestation TD_TRXLOCCMD frame. On reply it
 * only checks that the response carries the expected command id. The delayed constructor also
 * passes true and a delay to BSCommand.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsRebootTrxCmd extends BSCommand {

    private static final Logger log = LogManager.getLogger(IRBsRebootTrxCmd.class);

    public IRBsRebootTrxCmd(Basestation bs) {
        super(bs, BasestationCommand.TD_TRXLOCCMD, null);
    }
    
    /**
     * Creates the command with the given delay.
     * @param bs
     * @param delay
     */
    public IRBsRebootTrxCmd(Basestation bs, int delay) {
        super(bs,BasestationCommand.TD_TRXLOCCMD,null,true,delay);
    }

    @Override
    public IRFrame getFrame() {

        // TransceiverFrameSpecification packs the parameter id and its one-byte value into a
        // transceiver-level frame. The next step embeds that frame as the payload of the
        // basestation local-command frame.
        byte TRXPAR_CMD = 13;
        byte[] dataframe = {7};

        byte[] abyTRXFrame = TransceiverFrameSpecification.getTRXCMD_SETPARAM(TRXPAR_CMD, dataframe);

        // The second argument is fixed at 0xff on every call.
        byte[] frame = BasestationFrameSpecification.getTRX_LOCCMDcommand(abyTRXFrame, (byte) 0xff);
        // currentFrame is replaced on each call, so a resend gets a freshly built frame with the
        // same bytes.
        currentFrame = new IRFrame(this, frame);

        return currentFrame;
    }

    

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // A reply with the wrong command id is logged and raised as BadResponseException. A
        // matching reply is accepted with no further processing.
        if (!isExpectedFrameCommandId(frame)) {
            log.error("E80169 : " + bs.getAddress() + " frame TRX Frame Type is wrong. Sent "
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
        return "IRBsRebootTrxCmd";
    }
}
