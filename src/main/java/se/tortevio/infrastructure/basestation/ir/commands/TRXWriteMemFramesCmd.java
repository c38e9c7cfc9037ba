/*
 * Wraps a transceiver WRITEMEM frame inside a base station TRX_LOCCMD command, giving
 * IRBsWriteMemFramesCmd frames aimed at transceivers.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.TransceiverFrameSpecification;

public class TRXWriteMemFramesCmd implements IWriteMemFramesCmd {
	
	@Override
	public byte[] getWriteMemeframe(byte[] abyData,byte[] anaddress, byte bymemtype) {
		// This call takes memory type, then address, then data, the reverse of this method's
		// parameter order.
		byte[] abyTRXFrame = TransceiverFrameSpecification.getTRXCMD_WRITEMEMFrame(bymemtype,anaddress,abyData);
		return BasestationFrameSpecification.getTRX_LOCCMDcommand(abyTRXFrame, (byte)0xFF);
	}

}
