/*
 * Both constructors fix the command to ALED_ON_OK, either around an IRBytesProvider or with no
 * data, and getIRData encodes only that command.
 */
package se.tortevio.framecodec.dmdata;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;

/**
 * The ALED_ON_OK command: the command byte only, any further bytes are zero.
 */
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceAledOnOk extends DMIRBase {

	public DMIRSourceAledOnOk(IRBytesProvider data) {
		super(data, DMIRCommand.ALED_ON_OK);
	}

	public DMIRSourceAledOnOk() {
		super(DMIRCommand.ALED_ON_OK);
	}

	/**
	 * Passes just the command to the base encoder, leaving padding to paddedFrames and pl.
	 */
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		return getIRData(getCommand(), paddedFrames, pl);
	}

}
