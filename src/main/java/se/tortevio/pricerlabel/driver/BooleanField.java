/*
 * A one-character DeviceField over a fixed bit list; getBits ignores the DeviceFile and returns
 * either all the bits or null.
 */
package se.tortevio.pricerlabel.driver;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of segments that are either all on or all off. The values "1", "true", "on" and "yes"
 * switch it on; anything else leaves it off.
 */
public class BooleanField implements DeviceField {

	private final SegmentFieldName name;
	private final List<Integer> bits;

	public BooleanField(SegmentFieldName name, List<Integer> bits) {
		this.name = name;
		this.bits = bits;
	}

	@Override
	public SegmentFieldName getName() {
		return name;
	}

	@Override
	public int getNoOfChars() {
		return 1;
	}

	@Override
	public List<Integer> getBits(String value, DeviceFile deviceFile) {
		// Trimmed and lower-cased first, so " ON " and "Yes" switch it on; a null value throws
		// NullPointerException here.
		String v = value.trim().toLowerCase();
		if (v.equals("1") || v.equals("true") || v.equals("on") || v.equals("yes")) {
			return activateAll();
		}
		return null;
	}

	@Override
	public List<Integer> activateAll() {
		// A fresh copy on each call, so callers may change the returned list without affecting the
		// field.
		return new ArrayList<>(bits);
	}
}
