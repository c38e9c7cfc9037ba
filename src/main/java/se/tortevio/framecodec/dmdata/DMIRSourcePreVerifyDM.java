/*
 * Both constructors set the command to PRE_VERIFY_DM, with or without an IRBytesProvider, and
 * getIRData encodes just the command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The PRE_VERIFY_DM command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourcePreVerifyDM extends DMIRBase {

	public DMIRSourcePreVerifyDM(IRBytesProvider data) {
		super(data, DMIRCommand.PRE_VERIFY_DM);
	}

	public DMIRSourcePreVerifyDM() {
		super(DMIRCommand.PRE_VERIFY_DM);
	}

	/**
	 * Only the command reaches the base encoder, which pads according to paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
