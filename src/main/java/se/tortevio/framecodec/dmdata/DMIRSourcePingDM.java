/*
 * Both constructors fix the command to PING_DM, one over an IRBytesProvider and one with no data,
 * and getIRData encodes only that command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The PING_DM command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourcePingDM extends DMIRBase {

	public DMIRSourcePingDM(IRBytesProvider data) {
		super(data, DMIRCommand.PING_DM);
	}

	public DMIRSourcePingDM() {
		super(DMIRCommand.PING_DM);
	}

	/**
	 * Gives the base encoder the command alone, and the encoder applies paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
