/*
 * Two durations: resolve(0) gives Temporary and resolve(1) gives SemiPermanent, and other values
 * throw ArrayIndexOutOfBoundsException.
 */
package se.tortevio.serverapi.ec;

/**
 * How long a DM label shows the page of an IR key button: for a while, or until the next change.
 * Stored by ordinal.
 */
public enum IRKeyDMDuration
{
	Temporary,
	SemiPermanent;

	public static IRKeyDMDuration resolve(int value)
	{
		return values()[value];
	}
}
