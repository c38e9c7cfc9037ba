/*
 * Turns the data bytes of a log frame into readable text for logging.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 * Text of a log frame sent by the basestation on its own (byte 1 is 0x40): as in other responses,
 * bytes 7-8 hold the data length and the data starts at byte 9. Gives the printable characters
 * of the data, or its hex dump when it holds none.
 */
public final class LogResponseSpecification {

	private static final int DATA_START = 9;

	private LogResponseSpecification() {
	}

	public static String getLogDescription(byte[] frame) {
		StringBuilder text = new StringBuilder();
		StringBuilder hex = new StringBuilder();
		if (frame.length <= DATA_START) {
			return "";
		}
		// The length is big-endian, and the end is capped before the two trailing bytes, so a
		// 20-byte frame claiming 100 data bytes yields bytes 9 to 17.
		int length = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
		// The last two bytes are the end byte and the checksum.
		int end = Math.min(DATA_START + length, frame.length - 2);
		for (int i = DATA_START; i < end; i++) {
			int b = frame[i] & 0xFF;
			// Only printable ASCII is kept, so mixed data loses its control bytes; the hex dump is
			// used only when nothing printable was found.
			if (b >= 0x20 && b < 0x7F) {
				text.append((char) b);
			}
			hex.append(String.format("%02X ", b));
		}
		return text.length() > 0 ? text.toString().trim() : hex.toString().trim();
	}
}
