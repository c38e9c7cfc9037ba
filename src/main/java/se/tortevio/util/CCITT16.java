/*
 * Runs each byte through a shift-and-xor step on a 16-bit register; reset restores the start value
 * for the next stream.
 */
package se.tortevio.util;

import java.util.zip.Checksum;

/**
 * The 16-bit CCITT checksum of framecodec.CRCCalcalcator.crc16_ccitt, computed over a stream
 * in pieces.
 */
public class CCITT16 implements Checksum {

	private static final int INITIAL_VALUE = 0x8408;

	private int crc = INITIAL_VALUE;

	@Override
	public void update(int b) {
		// Masking keeps only the low byte, so negative bytes from the array overload count as
		// 0..255.
		int e = (crc ^ b) & 0xFF;
		int f = (e ^ (e << 4)) & 0xFF;
		crc = ((crc >> 8) ^ (f << 8) ^ (f << 3) ^ (f >> 4)) & 0xFFFF;
	}

	@Override
	public void update(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			update(b[i]);
		}
	}

	@Override
	public long getValue() {
		return crc;
	}

	@Override
	public void reset() {
		crc = INITIAL_VALUE;
	}
}
