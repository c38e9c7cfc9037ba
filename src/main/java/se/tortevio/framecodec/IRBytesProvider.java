/*
 * Base for objects that render IR bytes; the shorter overloads default the padding source to
 * HistoricalPaddedLength and padding itself to false.
 */
package se.tortevio.framecodec;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public abstract class IRBytesProvider {
	
	public abstract byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider paddedLength);
	
	public byte[] getIRData(Boolean paddedFrames) {
		return getIRData(paddedFrames, new HistoricalPaddedLength());
	}

	public byte[] getIRData() {
		return getIRData(false);
	}
}
