/*
 * AlphanumField and BooleanField implement it, and DeviceFileImpl calls activateAll on every field
 * to find the highest bit and so the segment count.
 */
package se.tortevio.pricerlabel.driver;

import java.util.List;

import se.tortevio.pricerlabel.exception.SegmentDataGenerationException;

/**
 * One field of a segment label driver: the segments (bit numbers) that show a value.
 */
public interface DeviceField {

	SegmentFieldName getName();

	int getNoOfChars();

	/**
	 * The bits to switch on to show the value, or null for none.
	 */
	List<Integer> getBits(String value, DeviceFile deviceFile) throws SegmentDataGenerationException;

	/**
	 * Every bit of the field, as used for flashing.
	 */
	List<Integer> activateAll();
}
