/*
 * Seven durations with their seconds kept as a short; the largest, 5400, fits easily.
 */
package se.tortevio.serverapi.ec;

/**
 * How long a segment label shows the scrolled register: the durations a SCROLL1nt frame can carry.
 * Stored by ordinal.
 */
public enum IRKeySegmentDuration
{
	Seconds4(4),
	Seconds8(8),
	Seconds30(30),
	Minutes8(480),
	Minutes30(1800),
	Hours1(3600),
	Minutes90(5400);

	private final short	duration;

	IRKeySegmentDuration(int seconds)
	{
		this.duration = (short) seconds;
	}

	/**
	 * The duration in seconds.
	 */
	public short getDuration()
	{
		return duration;
	}

	public static IRKeySegmentDuration resolve(int value)
	{
		// Resolves by index, not by seconds: resolve(3) gives Minutes8 (480 s), and resolve(7)
		// throws ArrayIndexOutOfBoundsException.
		return values()[value];
	}
}
