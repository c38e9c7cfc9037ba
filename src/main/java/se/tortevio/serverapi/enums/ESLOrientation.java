/*
 * Four rotations; resolve reads a stored value given either as degrees or as a constant's index.
 */
package se.tortevio.serverapi.enums;

/**
 * Rotation of a label's display, clockwise in degrees.
 */
public enum ESLOrientation {
	DEGREES_0(0),
	DEGREES_90(90),
	DEGREES_180(180),
	DEGREES_270(270);

	private final int rotation;

	ESLOrientation(int degrees) {
		this.rotation = degrees;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Accepts the stored value as degrees (0, 90, 180, 270) or as the index of the constant (0 to 3).
	 */
	public static ESLOrientation resolve(int value) {
		// Degrees are tried first, so 0 and 90 match by rotation, and 0 means DEGREES_0 either
		// way.
		for (ESLOrientation o : values()) {
			if (o.rotation == value) {
				return o;
			}
		}
		// Only 1, 2 and 3 usefully reach this step: 2 gives DEGREES_180, while 45 or 4 throws
		// IllegalArgumentException.
		if (value >= 0 && value < values().length) {
			return values()[value];
		}
		throw new IllegalArgumentException("Unknown orientation: " + value);
	}
}
