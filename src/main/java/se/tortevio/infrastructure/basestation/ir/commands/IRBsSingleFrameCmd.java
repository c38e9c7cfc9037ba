/*
 * Sends caller-supplied raw frame bytes once as a TD_TRIRPL command and ignores any reply. The
 * frame is built in the constructor, getFrame returns that same frame every time, and
 * hasMoreFrames is always false.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSingleFrameCmd extends BSCommand {

    public IRBsSingleFrameCmd(Basestation bs, byte[] frameData) {
        super(bs, BasestationCommand.TD_TRIRPL, null);
        // frameData is wrapped as given, with no basestation frame building applied.
        currentFrame = new IRFrame(this, frameData);

    }

    @Override
    public IRFrame getFrame() {
        return getCurrentFrame();
    }

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // nothing to do here, ignore
    }

    @Override
    public String getName() {
        return "IRBsSingleFrameCmd";
    }

    @Override
    public boolean hasMoreFrames() {
        return false;
    }
}
