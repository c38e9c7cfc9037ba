/*
 * Wraps the raw bytes of one outgoing frame together with its command and the times it was sent
 * and answered.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 * One frame as sent to the basestation by an {@link IRCommand}. The frame id is byte 5 of a short
 * frame and byte 6 of a long frame (byte 1 = 2, two length bytes); the engine injects its own
 * running id before the frame is written.
 */
public class IRFrame {

	private final IRCommand command;
	private final byte[] bytes;
	private Long sent = null;
	private Long responded = null;

	public IRFrame(IRCommand command, byte[] bytes) {
		this.command = command;
		this.bytes = bytes;
	}

	public IRCommand getCommand() {
		return command;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Writes into the wrapped array itself and keeps only the low 8 bits, so 300 is stored as 44.
	 */
	public void injectNewId(int id) {
		bytes[idIndex()] = (byte) id;
	}

	public int getId() {
		return bytes[idIndex()] & 0xFF;
	}

	private int idIndex() {
		// Needs at least 6 bytes, or 7 for a long frame, or indexing throws
		// ArrayIndexOutOfBoundsException.
		return bytes[1] == 2 ? 6 : 5;
	}

	public Long getSent() {
		return sent;
	}

	public void setSent(long sent) {
		this.sent = sent;
	}

	public Long getResponded() {
		return responded;
	}

	public void setResponded(long responded) {
		this.responded = responded;
	}
}
