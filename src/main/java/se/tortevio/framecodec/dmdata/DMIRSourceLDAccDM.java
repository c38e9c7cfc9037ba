/*
 * Encodes and decodes the LDACC_DM command, whose only field is the short acc held in bytes 1 and
 * 2.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper=true)
public class DMIRSourceLDAccDM extends DMIRBase {

	private final short acc;

	public DMIRSourceLDAccDM(IRBytesProvider data) {
		super(data, DMIRCommand.LDACC_DM);
		byte[] irData = data.getIRData(null);
		// The superclass has already checked the command and minimum length before bytes 1 and 2
		// are read here.
		this.acc = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 1, 3), true);
	}

	public DMIRSourceLDAccDM(short acc) {
		super(DMIRCommand.LDACC_DM);
		this.acc = acc;
	}

	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		// Only bytes 0 to 2 are written, so any padding after index 2 stays zero.
		final byte[] irData = getIRData(getCommand(), paddedFrames, pl);
		final byte[] tmp = Utils.convertShortToByteArray(this.acc, true);		
		irData[1] = tmp[0];
		irData[2] = tmp[1];
		return irData;
	}

}
