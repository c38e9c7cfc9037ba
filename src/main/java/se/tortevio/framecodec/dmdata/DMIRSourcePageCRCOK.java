/*
 * Encodes and decodes the PAGE_CRC_OK command, which carries a page byte at index 1 and a short
 * CRC at indices 2 and 3. Only its command byte sets it apart from PAGE_CRC_NOK.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper=true)
public class DMIRSourcePageCRCOK extends DMIRBase {

	private final byte page;
	private final short crc;

	public DMIRSourcePageCRCOK(IRBytesProvider data) {
		super(data, DMIRCommand.PAGE_CRC_OK);
		byte[] irData = data.getIRData(null);
		this.page = irData[1];
		// Bytes 2 and 3 are taken as the CRC value as carried; no CRC is calculated or checked in
		// this class.
		this.crc = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 2, 4), true);
	}
	
	public DMIRSourcePageCRCOK(byte page, short crc) {
		super(DMIRCommand.PAGE_CRC_OK);
		this.page = page;
		this.crc = crc;
	}

	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		// The base frame already holds the command in byte 0, and bytes 1 to 3 are then
		// overwritten with the page and the two CRC bytes.
		final byte[] irData = getIRData(getCommand(), paddedFrames, pl);
		irData[1] = this.page;
		final byte[] tmp = Utils.convertShortToByteArray(this.crc, true);		
		irData[2] = tmp[0];
		irData[3] = tmp[1];
		return irData;
	}

}
