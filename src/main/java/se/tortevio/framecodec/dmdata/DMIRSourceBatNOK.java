/*
 * Both constructors set the command to BAT_NOK, one wrapping an IRBytesProvider and one without
 * data, and getIRData writes only the command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The BAT_NOK command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceBatNOK extends DMIRBase {

	public DMIRSourceBatNOK(IRBytesProvider data) {
		super(data, DMIRCommand.BAT_NOK);
	}

	public DMIRSourceBatNOK() {
		super(DMIRCommand.BAT_NOK);
	}

	/**
	 * Passes the command alone to the base encoder, which pads according to paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
