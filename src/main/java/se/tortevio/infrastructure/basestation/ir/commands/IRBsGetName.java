/*
 * Reads the basestation's name parameter through the default TD_GETPAR frame and stores the
 * decoded text as the description name.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationParams;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsGetName extends BSCommand
{

	public IRBsGetName( Basestation bs )
	{
		super( bs , BasestationCommand.TD_GETPAR, BasestationParams.PARAM_BSNAME );
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException
	{
		String bsName = getValueFromResponse(frame);
		// A length field of 0 yields null, which is stored as is.
		bs.setDescriptionName(bsName);
	}

	@Override
	public String getName()
	{
		return "IRBsGetName";
	}
}
