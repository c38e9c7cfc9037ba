/*
 * A static helper that scales both sides of a Dimension.
 */
package se.tortevio.basesupport.util;

import java.awt.Dimension;

/**
 * Scaling of sizes.
 */
public final class ScaleUtil {

	private ScaleUtil() {
	}

	/**
	 * The size with both sides multiplied by the scale and rounded to the nearest pixel.
	 */
	public static Dimension getScaled(Dimension size, double scale) {
		// Example: 101 x 50 at scale 0.5 gives 51 x 25, because Math.round(50.5) is 51.
		return new Dimension((int) Math.round(size.width * scale), (int) Math.round(size.height * scale));
	}
}
