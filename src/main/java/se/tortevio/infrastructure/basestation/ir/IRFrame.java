package se.tortevio.infrastructure.basestation.ir;

/**
 * One frame as sent to the basestation by an {@link IRCommand}. The frame id is byte 5 of the
 * frame; the engine injects its own running id before the frame is written.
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

	public void injectNewId(int id) {
		bytes[5] = (byte) id;
	}

	public int getId() {
		return bytes[5] & 0xFF;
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
