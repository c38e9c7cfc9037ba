/*
 * Static helpers for big-endian encoding and decoding of byte fields and for copying parts of byte
 * arrays.
 */
package se.tortevio.commons.util;

import java.util.Arrays;

/**
 * Conversions between numbers and the big-endian byte fields of the frames.
 */
public final class ByteCharConvUtil {

	private ByteCharConvUtil() {
	}

	/**
	 * The lowest numberOfBytes bytes of value, most significant first.
	 */
	public static byte[] convertToByteArray(long value, int numberOfBytes) {
		byte[] bytes = new byte[numberOfBytes];
		for (int i = numberOfBytes - 1; i >= 0; i--) {
			// The cast keeps the low 8 bits, and filling from the end makes the result big-endian:
			// 0x1234 in 3 bytes gives 00 12 34. Bytes above that count are dropped.
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}

	public static byte[] getTwoBytesLength(int length) {
		return convertToByteArray(length, 2);
	}

	/**
	 * The first two bytes read as an unsigned big-endian number.
	 */
	public static int convertTwoByteArrayToInt(byte[] bytes) {
		// The mask stops sign extension, so bytes 0xFF 0x01 give 65281 rather than a negative
		// number.
		return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
	}

	public static int unsignedShortToInt(byte[] bytes) {
		return convertTwoByteArrayToInt(bytes);
	}

	public static byte[] copyOf(byte[] source, int offset, int length) {
		// An end past the array pads the copy with zeros, and an offset past the array throws.
		return Arrays.copyOfRange(source, offset, offset + length);
	}
}
