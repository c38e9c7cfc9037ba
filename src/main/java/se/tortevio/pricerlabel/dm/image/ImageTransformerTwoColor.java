/*
 * Packs a two-colour image into one bit per pixel, big-endian within each byte, setting the bit
 * for every pixel whose colour index is not 0. The padded variant extends each row to a multiple
 * of 8 bits by repeating its last pixel.
 */
package se.tortevio.pricerlabel.dm.image;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.pricerlabel.PricerLabel;

public class ImageTransformerTwoColor extends ImageTransformer {

  private static final Logger log = LogManager.getLogger(ImageTransformerTwoColor.class);

  public ImageTransformerTwoColor(PricerLabel pricerLabel, DeviceCapabilityReaderInternal devCap, ESLType eslType) {
    super(pricerLabel, devCap, eslType);
  }

  protected ImageStringInfo bufferedImageToStringAdjust(BufferedImage image) {

    final int adjustLength = 8 - (image.getWidth() % 8);

    int[] intPixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
        image.getWidth());
    // Sized for the width plus the padding on each row: a 13x2 image with 3 pixels of padding
    // needs 26 + 6 = 32 bits.
    final BitArrayImage imageBitArray =
        new BitArrayImage((intPixels.length) + (image.getHeight() * adjustLength));

    // Output bit index. Unset bits are already 0, so only nonzero pixels need a write.
    int j = 0;

    for (int i = 0; i < intPixels.length; i++) {
      final int lastPixel = getColorRef(intPixels[i]);
      if (lastPixel != 0) {
        imageBitArray.setBit(j);
      }
      j++;
      if ((i != 0) && (((i + 1) % image.getWidth()) == 0)) {
        // At end of line, repeat the last pixel so the line length
        // will be dividable by 8
        for (int k = 0; k < adjustLength; k++) {
          if (lastPixel != 0) {
            imageBitArray.setBit(j);
          }
          j++;
        }
      }
    }
    // The padding count is returned with the bits so that the caller can widen the reported
    // region.
    return new ImageStringInfo(imageBitArray, (short) adjustLength);
  }

  @Override
  protected ImageStringInfo bufferedImageToStringNoAdjust(BufferedImage image) {
    int[] intPixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
        image.getWidth());

    final BitArrayImage imageBitArray = new BitArrayImage(intPixels.length);

    for (int i = 0; i < intPixels.length; i++) {
      final int colorRef = getColorRef(intPixels[i]);
      if (colorRef != 0) {
        imageBitArray.setBit(i);
      }
    }
    return new ImageStringInfo(imageBitArray, (short) 0);
  }

}
