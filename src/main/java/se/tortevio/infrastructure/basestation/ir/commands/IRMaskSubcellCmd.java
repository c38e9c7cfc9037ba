/*
 * Sends a single TD_IRTXMASK frame built from the given transceiver list, and ignores the reply.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRMaskSubcellCmd extends BSCommand {
   
	/**
	 * The caller's array is kept by reference, so any change the caller makes before getFrame
	 * appears in the frame.
	 */
	private final byte[] trxlist;
	public IRMaskSubcellCmd(Basestation bs, byte[] trxlist) {
		super(bs, BasestationCommand.TD_IRTXMASK, null);
		this.trxlist=trxlist;
	}

    @Override
    public IRFrame getFrame(){

        // Each call builds a new frame and replaces currentFrame.
        currentFrame = new IRFrame(this , BasestationFrameSpecification.getTD_IRTXMASKCommand(trxlist));
        return currentFrame;
    }
    
    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
    	
    }

	@Override
	public String getName() {
		return "IRMaskSubcellCmd";
	}
}
