/*
 * Carries the LDDATA_DM command: a short frame number in bytes 1 and 2, followed by a
 * variable-length payload from byte 3. Parsing and encoding mirror each other. The protected
 * constructors let subclasses reuse this layout under another command.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceLDDataDM extends DMIRBase {

	@Getter(AccessLevel.NONE)
	private final short frameNumber;
	@Getter(AccessLevel.NONE)
	private final byte[] data;

	public DMIRSourceLDDataDM(IRBytesProvider data) {
		this(data, DMIRCommand.LDDATA_DM);
	}

	protected DMIRSourceLDDataDM(IRBytesProvider data, DMIRCommand dmc) {
		super(data, dmc);
		byte[] irData = data.getIRData(null);
		this.frameNumber = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 1, 3), true);
		// Everything after byte 2 becomes the payload, so the trailing zero bytes of a padded
		// frame end up in data as well.
		this.data = Arrays.copyOfRange(irData, 3, irData.length);
	}

	public DMIRSourceLDDataDM(short frameNumber, byte[] data) {
		this(frameNumber, data, DMIRCommand.LDDATA_DM);
	}

	protected DMIRSourceLDDataDM(short frameNumber, byte[] data, DMIRCommand dmc) {
		super(dmc);
		// The caller's array is stored as given and getData returns that same reference, so later
		// changes to it show up in encoded frames.
		this.data = data;
		this.frameNumber = frameNumber;
	}

	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		paddedFrames = (paddedFrames != null) ? paddedFrames : false;
		
		if (paddedFrames && pl.getPaddedLength() < getCommand().getMinSize()) {
			throw new IllegalArgumentException("Illegal argument combination, you have requested a padded frame, where the frame size is less than the command data size.");
		}
		
		/* num_data-bytes = frame-size - 3  */
		byte[] irData = new byte[(paddedFrames) ? (int)pl.getPaddedLength() : data.length + 3];
		irData[0] = getCommand().getDmCmd();
		final byte[] tmp = Utils.convertShortToByteArray(this.frameNumber, true);
		irData[1] = tmp[0];
		irData[2] = tmp[1];
		for (int i = 3; i < data.length + 3; i++) {
			irData[i] = data[i-3];
		}
		return irData;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "DMIRSourceLDDataDM [frameNumber=" + frameNumber + "]";
	}

}
