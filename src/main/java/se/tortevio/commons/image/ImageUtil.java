/*
 * Static BufferedImage helpers. invertImage changes its image in place. scaleDown and
 * scaleAndRotate draw into a new image of the source's type, or ARGB for custom types, and
 * scaleAndRotate calls invertImage for its optional inversion.
 */
package se.tortevio.commons.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Image helpers for label rendering: palette matching, inversion, scaling and rotation.
 */
public final class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * Returns the palette color with the smallest squared RGB distance to the given color.
	 */
	public static Color findNearestColor(Color color, List<Color> palette) {
		// With an empty palette this stays null, and null is returned.
		Color nearest = null;
		long best = Long.MAX_VALUE;
		for (Color candidate : palette) {
			long dr = color.getRed() - candidate.getRed();
			long dg = color.getGreen() - candidate.getGreen();
			long db = color.getBlue() - candidate.getBlue();
			long distance = dr * dr + dg * dg + db * db;
			// Strictly smaller, so a tie keeps the earlier entry. Example: (200,10,10) is 40200
			// from black and 3225 from (255,0,0), so red wins.
			if (distance < best) {
				best = distance;
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Inverts the color channels of every pixel in place; the alpha channel only when invertAlpha
	 * is set.
	 */
	public static void invertImage(BufferedImage image, boolean invertAlpha) {
		// XOR with 0x00FFFFFF flips only the RGB bytes: 0xFF102030 becomes 0xFFEFDFCF.
		int mask = invertAlpha ? 0xFFFFFFFF : 0x00FFFFFF;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, image.getRGB(x, y) ^ mask);
			}
		}
	}

	/**
	 * Scales the image down to fit within maxWidth x maxHeight. An image that already fits is
	 * returned as it is.
	 */
	public static BufferedImage scaleDown(BufferedImage image, int maxWidth, int maxHeight, Object interpolationHint,
			boolean keepAspectRatio) {
		// The same object is returned, not a copy.
		if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
			return image;
		}
		// Without keeping the aspect ratio, each side gets its own factor, so a side that already
		// fit is stretched: 400 x 50 into 100 x 100 becomes 100 x 100.
		double sx = (double) maxWidth / image.getWidth();
		double sy = (double) maxHeight / image.getHeight();
		if (keepAspectRatio) {
			// Example: 400 x 200 into 100 x 100 gives 0.25 and 0.5; both become 0.25, so the
			// result is 100 x 50.
			sx = sy = Math.min(sx, sy);
		}
		// At least 1 on each side, because BufferedImage rejects a zero size.
		int width = Math.max(1, (int) Math.round(image.getWidth() * sx));
		int height = Math.max(1, (int) Math.round(image.getHeight() * sy));
		BufferedImage result = new BufferedImage(width, height, imageType(image));
		Graphics2D g = result.createGraphics();
		// The value must suit KEY_INTERPOLATION, or setRenderingHint throws
		// IllegalArgumentException.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	/**
	 * Scales the image to width x height, mirrors it as asked, then rotates it by the given
	 * degrees around its center. The result is as large as the rotated bounds.
	 */
	public static BufferedImage scaleAndRotate(BufferedImage image, double degrees, int width, int height,
			boolean flipHorizontal, boolean flipVertical, boolean invert, boolean antialias) {
		double radians = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(radians));
		double cos = Math.abs(Math.cos(radians));
		// Bounds of the rotated rectangle: 100 x 50 at 90 degrees gives 50 x 100, and at 45
		// degrees about 106 x 106.
		int outWidth = (int) Math.round(width * cos + height * sin);
		int outHeight = (int) Math.round(width * sin + height * cos);

		// Applied to the image in reverse order: scale to width x height, center on the origin,
		// mirror, rotate, then move to the output center.
		AffineTransform at = new AffineTransform();
		at.translate(outWidth / 2.0, outHeight / 2.0);
		at.rotate(radians);
		at.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
		at.translate(-width / 2.0, -height / 2.0);
		at.scale((double) width / image.getWidth(), (double) height / image.getHeight());

		BufferedImage result = new BufferedImage(outWidth, outHeight, imageType(image));
		Graphics2D g = result.createGraphics();
		if (antialias) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		g.drawImage(image, at, null);
		g.dispose();
		if (invert) {
			// Alpha is left unchanged, so in an image type with alpha the corners the rotation
			// left transparent stay transparent.
			invertImage(result, false);
		}
		return result;
	}

	private static int imageType(BufferedImage image) {
		// The BufferedImage constructor rejects TYPE_CUSTOM, so ARGB is used instead.
		return image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
	}
}
