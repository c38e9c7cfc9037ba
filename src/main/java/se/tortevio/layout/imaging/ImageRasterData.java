/*
 * A caller sizes the buffer with allocateData, fills it with getDataElements for a w by h
 * rectangle, then reads pixels by index with getColorElement, so the size given should cover w ×
 * h. The raster is fixed at construction and shared with subclasses.
 */
package se.tortevio.layout.imaging;

import java.awt.image.WritableRaster;

/**
 * Reads rows of pixels from a raster into a reusable buffer and gives the colour element of each
 * pixel, whatever the data buffer type of the raster.
 */
public abstract class ImageRasterData {

	protected final WritableRaster raster;

	protected ImageRasterData(WritableRaster raster) {
		this.raster = raster;
	}

	/**
	 * Makes the buffer hold at least size pixels.
	 */
	public abstract void allocateData(int size);

	/**
	 * The colour element of the pixel at index in the buffer.
	 */
	public abstract int getColorElement(int index);

	/**
	 * Reads the pixels of the given rectangle into the buffer.
	 */
	public abstract void getDataElements(int x, int y, int w, int h);
}
