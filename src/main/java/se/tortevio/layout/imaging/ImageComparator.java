/*
 * Finds the smallest rectangle in which two same-sized images differ and returns that part of the
 * new image, together with its top-left offset. compareAssumeForSpeed first handles null, equal
 * and differently sized inputs. It then narrows the region in four scans, using compareRGBValuesWH
 * on reused buffers: first and last differing row, then first and last differing column within
 * those rows. getAnchoredImage widens the region to 8-pixel columns when the driver needs it, and
 * returnHelper wraps the crop with its offset.
 */
package se.tortevio.layout.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.layout.imaging.exception.SizeDifferenceException;
import se.tortevio.pricerlabel.dm.Image;

/**
 * Class with comparison methods to compare images.
 */
public final class ImageComparator {

	private static final Logger log = LogManager.getLogger(ImageComparator.class);
	
	private ImageComparator() {
		// private constructor
	}

	public static Image compare(BufferedImage origImage, BufferedImage newImage, EslDriverType driverType, ValidESLBarcode barcode) throws SizeDifferenceException {
		return ImageComparator.compareAssumeForSpeed(origImage, newImage, driverType, barcode);
	}

	
	/**
	 * Pairs a cropped image with the position of its top-left corner inside the full image, so the
	 * receiver knows where the part belongs.
	 */
	private static Image returnHelper(BufferedImage bufferedImage, int startX, int startY) {
			Image image = new Image();
			image.setBufferedImage(bufferedImage);
			image.setStartX(startX);
			image.setStartY(startY);
			return image;
	
	}

	// Compares the RGB part of a byte based original raster with an int based new raster in the given area
	private static boolean compareRGBValuesWH(int startX, int startY, int w, int h, WritableRaster origRaster, WritableRaster newRaster, byte[] byteData, int[] intData) {
		origRaster.getDataElements(startX, startY, w, h, byteData);
		newRaster.getDataElements(startX, startY, w, h, intData);
		for (int i = 0; i < w*h; i++) {
			// Bytes 0, 1 and 2 of each four-byte pixel are packed high to low, and the fourth byte
			// is ignored; the int side keeps its low 24 bits. So bytes 12 34 56 xx and the int
			// FF123456 both give 0x123456 and count as equal.
			int color1 = ((byteData[0 + i * 4] & 0xff) << 16) | ((byteData[1 + i * 4] & 0xff) << 8) | ((byteData[2 + i * 4] & 0xff));
			int color2 = ((intData[i]) & 0x00ffffff);
			if (color1 != color2) {
				return false;
			}
		}
		return true;
	}

	public static Image compareAssumeForSpeed(BufferedImage origImage, BufferedImage newImage, EslDriverType driverType, ValidESLBarcode barcode) throws SizeDifferenceException {
		int startX = -1;
		int endX = -1;
		int startY = -1;
		int endY = -1;
		boolean hDiffFound = false;

		// With no old image, the whole new image is returned at (0,0); with no new image, or one
		// equal to the old, there is nothing to update.
		if (origImage == null && newImage == null)
			return null;
		else if (origImage == null)
			return returnHelper(newImage, 0, 0);
		else if (newImage == null)
			return null;
		if (origImage.equals(newImage)) {
			return null;
		}

		int origWidth = origImage.getWidth(null);
		int origHeight = origImage.getHeight(null);
		int newWidth = newImage.getWidth(null);
		int newHeight = newImage.getHeight(null);

		log.debug("L44607 : {} Input image size: {}x{}", barcode, origWidth, origHeight);
		
		if (origWidth != newWidth || origHeight != newHeight) {
			throw new SizeDifferenceException(origWidth, origHeight, newWidth, newHeight);
		} else {
			int cnt = 0;
			// Sized for one full row. The column scans reuse these buffers and grow them only when
			// the differing band is taller than the image is wide.
			byte[] byteData = new byte[origWidth*4];
			int[] intData = new int[origWidth];

			// Find first differing row
			while (!hDiffFound && cnt < origHeight) {
				if (!compareRGBValuesWH(0, cnt, origWidth, 1, origImage.getRaster(), newImage.getRaster(), byteData, intData)) {
					hDiffFound = true;
					break;
				}
				cnt++;
			}
			
			if (hDiffFound) {
				startY = cnt;
				cnt = origHeight;

				// Find last differing row
				while (endY == -1 && cnt-- > startY) {
					if (!compareRGBValuesWH(0, cnt, origWidth, 1, origImage.getRaster(), newImage.getRaster(), byteData, intData)) {
						endY = cnt;
					}
				}
				
				cnt = -1;

				// Example: on 10x10 images that differ only at (3,2) and (6,5), rows 2 to 5
				// differ, so the column scans compare 4-pixel-high strips. They find columns 3 and
				// 6, and the region passed on is x=3, y=2, w=4, h=4.
				int origHeightDiff = endY - startY + 1;
				if (origHeightDiff > origWidth ) {
					byteData = new byte[origHeightDiff*4];
					intData = new int[origHeightDiff];
				}
				
				// Find first differing column
				while (startX == -1 && cnt++ < origWidth) {
					if (!compareRGBValuesWH(cnt, startY, 1, origHeightDiff, origImage.getRaster(), newImage.getRaster(), byteData, intData)) {
						startX = cnt;
					}
				}
				// Find last differing column
				cnt = origWidth;
		
				while (endX == -1 && cnt-- > startX) {
					if (!compareRGBValuesWH(cnt, startY, 1, origHeightDiff, origImage.getRaster(), newImage.getRaster(), byteData, intData)) {
						endX = cnt;
					}
				}
				
			}
		}

		if (hDiffFound) {
			return getAnchoredImage(newImage, startX, startY, endX - startX + 1, endY - startY + 1, driverType, barcode);
		} else
			return null;
	}
	
	public static Image getAnchoredImage(BufferedImage newImage, int x, int y, int w, int h, EslDriverType driverType, ValidESLBarcode barcode) {
		int newX, newW;
		newX = x;
		newW = w;
		// With 8-bit alignment, x moves down to a multiple of 8, the width is rounded up to a
		// multiple of 8, and the result is cut back at the image edge. Example: x=13, w=5 on a
		// 20-pixel-wide image gives newX=8 and newW=10, rounded to 16 and clipped to 12.
		if (driverType.hasFeature(EslFeature.ALIGNED_TO_8BIT, barcode)) {
			int xAdjustment = x % 8;
			newX = x - xAdjustment;
			newW = w + xAdjustment;
			int wAdjustment = newW % 8;
			newW = wAdjustment > 0 ? newW + 8 - wAdjustment : newW;
			int maxWidth = newImage.getWidth();
			if (newX + newW > maxWidth) {
				newW = maxWidth - newX;
			}

			// These checks confirm that the widened region starts on a multiple of 8, covers the
			// original region, and ends on a multiple of 8 or at the image edge. If any check
			// fails, the full width is used with the same rows.
			if (newX > x) {
				log.error("L65943 : Internal error in image generation, error im partial update calculations. Using full image, x=" + x + " y=" + y + " w=" + w + " h= " + h);
				newX = 0;
				newW = newImage.getWidth();
			}
			else if (x + w > newX + newW) {
				log.error("L65942 : Internal error in image generation, error im partial update calculations. Using full image, x=" + x + " y=" + y + " w=" + w + " h= " + h);
				newX = 0;
				newW = newImage.getWidth();
			}
			else if (newX % 8 != 0) {
				log.error("L65564 : Internal error in image generation, error im partial update calculations. Using full image, x=" + x + " y=" + y + " w=" + w + " h= " + h);
				newX = 0;
				newW = newImage.getWidth();
			}
			else if (newW % 8 != 0 && newX + newW != maxWidth) {
				log.error("L65565 : Internal error in image generation, error im partial update calculations. Using full image, x=" + x + " y=" + y + " w=" + w + " h= " + h);
				newX = 0;
				newW = newImage.getWidth();
			}
		}
		log.debug("L44608 : {} Partial image size: {}x{}", barcode, newW, h);
		return returnHelper(newImage.getSubimage(newX, y, newW, h), newX, y);
	}
	
}
