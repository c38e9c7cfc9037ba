/*
 * Both constructors fix the command to ALED_ON_NOK, one over an IRBytesProvider and one with no
 * data, and getIRData encodes just that command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The ALED_ON_NOK command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceAledOnNOk extends DMIRBase {

	public DMIRSourceAledOnNOk(IRBytesProvider data) {
		super(data, DMIRCommand.ALED_ON_NOK);
	}

	public DMIRSourceAledOnNOk() {
		super(DMIRCommand.ALED_ON_NOK);
	}

	/**
	 * Hands the command alone to the base encoder, which applies paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
