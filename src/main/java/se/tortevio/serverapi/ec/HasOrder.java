/*
 * Lets row types of different kinds be sorted by one int ordinal.
 */
package se.tortevio.serverapi.ec;

/**
 * A configuration entry with a place in a sequence.
 */
public interface HasOrder
{
	public int getOrdinal();
}
