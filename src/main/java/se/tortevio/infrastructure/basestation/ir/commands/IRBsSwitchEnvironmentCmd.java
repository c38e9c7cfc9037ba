/*
 * Sends one TD_SWITCHENV frame, which BasestationFrameSpecification builds with no arguments, and
 * accepts any reply without inspecting it. Nothing on the basestation or its transceivers is
 * updated.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSwitchEnvironmentCmd extends BSCommand {

    public IRBsSwitchEnvironmentCmd(Basestation bs) {
        super(bs, BasestationCommand.TD_SWITCHENV, null);
    }

    @Override
    public IRFrame getFrame() {

        // The frame takes no parameters, so every call yields the same bytes, though currentFrame
        // is still replaced.
        currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_SWITCHENVCommand());

        return currentFrame;
    }

    

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // nothing to do here, ignore
    }

    @Override
    public String getName() {
        return "IRBsSwitchEnvironmentCmd";
    }
}
