/*
 * Chooses a pixel buffer wrapper from the raster's data buffer type: int-backed rasters get one
 * int per pixel, and byte-backed rasters get four bytes per pixel. Any other type raises
 * IllegalArgumentException. initSize is the starting capacity in pixels.
 */
package se.tortevio.layout.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

public final class ImageRasterDataFactory {

	private ImageRasterDataFactory() {
		// empty
	}
	
	public static ImageRasterData getImageRasterData(BufferedImage image, int initSize) {
		final WritableRaster raster = image.getRaster();
		int dataType = raster.getDataBuffer().getDataType();
		switch(dataType) {
		case DataBuffer.TYPE_INT:
			return new ImageRasterDataIntDirect(raster, initSize);
		case DataBuffer.TYPE_BYTE:
			return new ImageRasterDataByteComponent(raster, initSize);
		default:
			throw new IllegalArgumentException("Unknown data buffer type: " +dataType);
		}
	}
	
}
