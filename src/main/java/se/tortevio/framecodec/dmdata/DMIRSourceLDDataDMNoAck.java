/*
 * Reuses the frame layout of DMIRSourceLDDataDM but passes LDDATA_DM_NOACK as the command, either
 * over a byte provider or from a frame number and data bytes.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;

/**
 * An LDDATA_DM frame that the label does not acknowledge.
 */
@EqualsAndHashCode(callSuper = true)
public class DMIRSourceLDDataDMNoAck extends DMIRSourceLDDataDM {

	public DMIRSourceLDDataDMNoAck(IRBytesProvider data) {
		super(data, DMIRCommand.LDDATA_DM_NOACK);
	}

	public DMIRSourceLDDataDMNoAck(short frameNumber, byte[] data) {
		super(frameNumber, data, DMIRCommand.LDDATA_DM_NOACK);
	}
}
