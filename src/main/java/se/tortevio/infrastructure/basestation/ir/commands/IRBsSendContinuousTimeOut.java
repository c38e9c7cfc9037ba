/*
 * Sends one TD_SETPAR frame that sets basestation parameter 14 to the single byte 60, and ignores
 * the reply.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSendContinuousTimeOut extends BSCommand {

    public IRBsSendContinuousTimeOut(Basestation bs) {
        super(bs, BasestationCommand.TD_SETPAR, null);
    }

   @Override
    public IRFrame getFrame() {

        // The value travels as one signed byte, so a positive literal here can be at most 127.
        byte[] abySCTimeout = new byte[1];
        abySCTimeout[0] = 60;

        currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_SETPARCommand((byte) 14, abySCTimeout));

        return currentFrame;
    }

    /**
     * Any response is accepted without checking its content or command id, unlike
     * IRBsRebootTrxCmd.
     */
    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // nothing to do here. Ignore
    }

    @Override
    public String getName() {
        return "IRBsSendContinuousTimeOut";
    }

}
