/*
 * Raster buffer holding four bytes per pixel; allocateData only grows it, and its size argument
 * counts pixels, not bytes.
 */
package se.tortevio.layout.imaging;

import java.awt.image.WritableRaster;

public class ImageRasterDataByteComponent extends ImageRasterData {

	byte[] data;
	
	public ImageRasterDataByteComponent(WritableRaster raster, int initSize) {
		super(raster);
		data = new byte[4*initSize];
	}

	@Override
	public void allocateData(int size) {
		if(data.length < 4*size)
			data = new byte[4*size];
	}

	@Override
	public int getColorElement(int index) {
	    // Returns the pixel's second byte read unsigned, giving 0 to 255.
	    return data[index*4 + 1] & 0xff;
	}

	@Override
	public void getDataElements(int x, int y, int w, int h) {
		raster.getDataElements(x, y, w, h, data);
	}

}
