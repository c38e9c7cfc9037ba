/*
 * Holds a driver's name, fields and fonts, and computes the segment count once in the constructor
 * from the highest bit that any field uses.
 */
package se.tortevio.pricerlabel.driver;

import java.util.Collections;
import java.util.Map;

import se.tortevio.esl.driver.SegmentFont;

/**
 * A segment label driver held in memory. Segment n is bit MASK_VALUES[n % 8] of byte n / 8 of a
 * data frame.
 */
public class DeviceFileImpl implements DeviceFile {

	/**
	 * For example, segment 10 is mask 0x04 (index 10 % 8 = 2) of byte 10 / 8 = 1.
	 */
	public static final int[] MASK_VALUES = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};

	private final String name;
	private final Map<SegmentFieldName, DeviceField> fields;
	private final Map<String, SegmentFont> fonts;
	private final int segments;

	public DeviceFileImpl(String name, Map<SegmentFieldName, DeviceField> fields, Map<String, SegmentFont> fonts) {
		this.name = name;
		this.fields = fields;
		this.fonts = fonts;
		// Starting at -1 means a driver with no bits gets (-1 / 8 + 1) * 8 = 8 segments, since
		// Java integer division of -1 by 8 gives 0.
		int maxBit = -1;
		for (DeviceField field : fields.values()) {
			for (int bit : field.activateAll()) {
				maxBit = Math.max(maxBit, bit);
			}
		}
		// Whole bytes: bits 0..95 give 96 segments.
		this.segments = (maxBit / 8 + 1) * 8;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getSegments() {
		return segments;
	}

	@Override
	public Map<SegmentFieldName, DeviceField> getAllDeviceFields() {
		// A read-only view of the same map, so later changes to the map passed in still show
		// through.
		return Collections.unmodifiableMap(fields);
	}

	@Override
	public SegmentFont getFont(String fontName) {
		return fonts.get(fontName);
	}
}
