/*
 * Per log code record with a fixed send time and a repeat count.
 */
package se.tortevio.log;

/**
 * When a log code was last let through, and how often it came again since.
 */
public class LogCodeProperties {

	private final long lastTimeSent;
	/**
	 * Only this field changes; a new send time needs a new instance.
	 */
	private int repetitions;

	public LogCodeProperties(long lastTimeSent, int repetitions) {
		this.lastTimeSent = lastTimeSent;
		this.repetitions = repetitions;
	}

	public long getLastTimeSent() {
		return lastTimeSent;
	}

	public void incrementRepetitions() {
		repetitions++;
	}
}
