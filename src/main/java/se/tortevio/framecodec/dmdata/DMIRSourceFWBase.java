/*
 * Base for DM commands whose payload is the single short fwrev in bytes 1 and 2; each subclass
 * fixes which command it carries.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper=true)
public abstract class DMIRSourceFWBase extends DMIRBase {

	private final short fwrev;
	
	public DMIRSourceFWBase(IRBytesProvider data, DMIRCommand dmc) {
		super(data, dmc);
		// The frame is read again after the superclass has checked its command and minimum length,
		// and only then are bytes 1 and 2 taken.
		byte[] irData = data.getIRData(null);
		this.fwrev = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 1, 3), true);
	}

	public DMIRSourceFWBase(short fwrev, DMIRCommand dmc) {
		super(dmc);
		this.fwrev = fwrev;
	}
	
	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		// Starts from the zeroed frame of the command's size or padded size, then overwrites bytes
		// 1 and 2 with fwrev, converted with the same true flag used when parsing.
		final byte[] irData = getIRData(getCommand(), paddedFrames, pl);
		final byte[] fwrevArrRepr = Utils.convertShortToByteArray(this.fwrev, true);
		irData[1] = fwrevArrRepr[0];
		irData[2] = fwrevArrRepr[1];
		return irData;
	}

}
