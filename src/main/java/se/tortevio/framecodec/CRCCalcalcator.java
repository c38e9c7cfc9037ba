/*
 * Computes a 16-bit CRC with a byte-wise shift-and-xor update starting from 0x8408. The result is
 * available as an int, as two bytes with the low byte first, or as a checksum of a whole frame.
 */
package se.tortevio.framecodec;

import se.tortevio.commons.util.ByteCharConvUtil;

public final class CRCCalcalcator {


	private CRCCalcalcator(){}
		
	/**
	 * octets must not exceed data.length, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	public static int crc16_ccitt(byte[] data, long octets) {
 
		int d, crc, i, e, f;
		int initialValue = 0x8408;
		crc = initialValue;

		for (i = 0; i < octets; i++) {
			// The byte is sign-extended here, but the 0xFF mask on the next line keeps only its
			// low eight bits.
			d = data[i];
			e = (crc ^ d) & 0xFF;
			f = (e ^ (e << 4)) & 0xFF;
			int newCrc = (crc >> 8) ^ (f << 8);
			newCrc ^= (f << 3);
			newCrc ^= (f >> 4);
			crc = newCrc;
		}

		return crc & 0xFFFF;

	}

	/* CRC16 of the first octets bytes, low byte first */
	public static byte[] calc(byte[] data, long octets) {

		byte[] nCRC = new byte[2];
		int crcValueHW = crc16_ccitt(data, octets);
		nCRC[0] = (byte) (crcValueHW);
		nCRC[1] = (byte) (crcValueHW >> 8);



		return nCRC;
	}

	public static int getChecksum(byte[] dataframe) {
		byte[] checkSumEachComponent = CRCCalcalcator.calc(dataframe, dataframe.length);
		return ByteCharConvUtil.convertTwoByteArrayToInt(checkSumEachComponent);
	}
}
