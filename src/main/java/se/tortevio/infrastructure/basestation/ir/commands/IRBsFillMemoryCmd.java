/*
 * Sends a TD_FILLMEM frame through the three-argument constructor, so no post-command delay
 * applies. The response is accepted without inspection.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsFillMemoryCmd extends BSCommand
{

	public IRBsFillMemoryCmd( Basestation bs )
	{
		// The inherited acknowledge flag is not set by this constructor.
		super( bs, BasestationCommand.TD_FILLMEM, null );
	}

	@Override
	public IRFrame getFrame()
	{
        // Each call builds a new frame and replaces currentFrame.
        currentFrame = new IRFrame(this, BasestationFrameSpecification.getTD_FILLMEMCommand()) ;
		return currentFrame;
	}

	@Override
	protected void processResponseFrame( byte[] frame ) throws BadResponseException
	{
	}

	@Override
	public String getName()
	{
		return "IRBsFillMemoryCmd";
	}

}
