/*
 * Three kinds stored by ordinal, Gfx as 0, Segment as 1 and LED as 2, with getDbRep and resolve as
 * inverses.
 */
package se.tortevio.serverapi.enums;

/**
 * How a field of a label view is presented: as graphics, on display segments, or with the LED.
 */
public enum FieldPresentationType {
	Gfx,
	Segment,
	LED;

	/**
	 * The stored index that resolve reads back.
	 */
	public int getDbRep() {
		return ordinal();
	}

	/**
	 * Looks the type up by its stored index.
	 */
	public static FieldPresentationType resolve(int value) {
		// The range check turns 3 or -1 into an IllegalArgumentException instead of an array index
		// error.
		if (value < 0 || value >= values().length) {
			throw new IllegalArgumentException("Unknown field presentation type: " + value);
		}
		return values()[value];
	}
}
