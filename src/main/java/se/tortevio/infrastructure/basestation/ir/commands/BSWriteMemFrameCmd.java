/*
 * Produces basestation write-memory frames by passing each data block, address and memory type to
 * the frame specification.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;

public class BSWriteMemFrameCmd implements IWriteMemFramesCmd {

	@Override
	public byte[] getWriteMemeframe(byte[] abyData, byte[] anaddress, byte bymemtype)
	{
		return BasestationFrameSpecification.getTD_WRITEMEMCommand(abyData, anaddress, bymemtype);
	}

}
