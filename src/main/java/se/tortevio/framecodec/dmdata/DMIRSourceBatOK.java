/*
 * Both constructors set the command to BAT_OK, with or without an IRBytesProvider, and getIRData
 * writes only that command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The BAT_OK command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceBatOK extends DMIRBase {

	public DMIRSourceBatOK(IRBytesProvider data) {
		super(data, DMIRCommand.BAT_OK);
	}

	public DMIRSourceBatOK() {
		super(DMIRCommand.BAT_OK);
	}

	/**
	 * Only the command goes to the base encoder; padding follows paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
