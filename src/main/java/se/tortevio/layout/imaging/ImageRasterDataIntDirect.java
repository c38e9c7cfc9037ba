/*
 * Raster buffer holding one packed int per pixel, replaced only when a larger pixel count is
 * requested.
 */
package se.tortevio.layout.imaging;

import java.awt.image.WritableRaster;

public class ImageRasterDataIntDirect extends ImageRasterData {

	int[] data;
	
	public ImageRasterDataIntDirect(WritableRaster raster, int initSize) {
		super(raster);
		data = new int[initSize];
	}

	@Override
	public void allocateData(int size) {
		if(data.length < size)
			data = new int[size];
	}

	@Override
	public int getColorElement(int index) {
		// Returns bits 8 to 15 of the pixel; for example, 0x00123456 gives 0x34.
		return (data[index] >>> 8) & 0xff;
	}

	@Override
	public void getDataElements(int x, int y, int w, int h) {
		raster.getDataElements(x, y, w, h, data);
	}

}
