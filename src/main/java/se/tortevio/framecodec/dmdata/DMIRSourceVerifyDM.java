/*
 * Both constructors fix the command to VERIFY_DM, one around an IRBytesProvider and one without
 * data, and getIRData writes only the command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The VERIFY_DM command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceVerifyDM extends DMIRBase {

	public DMIRSourceVerifyDM(IRBytesProvider data) {
		super(data, DMIRCommand.VERIFY_DM);
	}

	public DMIRSourceVerifyDM() {
		super(DMIRCommand.VERIFY_DM);
	}

	/**
	 * Passes the command alone to the base encoder; padding depends on paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
