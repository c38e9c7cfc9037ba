/*
 * Packs a three-colour image into two bit planes of one bit per pixel each. It then joins the
 * planes, first one then second, into a single big-endian bit image. Each pixel's colour index
 * decides which planes get a set bit, and the optional row padding repeats the row's last pixel.
 */
package se.tortevio.pricerlabel.dm.image;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.pricerlabel.PricerLabel;

public class ImageTransformerThreeColor extends ImageTransformer {

  private static final Logger log = LogManager.getLogger(ImageTransformerThreeColor.class);

  public ImageTransformerThreeColor(PricerLabel pricerLabel, DeviceCapabilityReaderInternal devCap, ESLType eslType) {
    super(pricerLabel, devCap, eslType);
  }

  protected ImageStringInfo bufferedImageToStringAdjust(BufferedImage image) {
    // Pixels needed to round each row up to a multiple of 8: a width of 13 gives 3, so each row
    // takes 16 bits.
    final int adjustLength = 8 - (image.getWidth() % 8);

    int[] intPixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
        image.getWidth());

    final BitArrayImage imageBitArrayBW =
        new BitArrayImage((intPixels.length) + (image.getHeight() * adjustLength));
    final BitArrayImage imageBitArrayRU =
        new BitArrayImage((intPixels.length) + (image.getHeight() * adjustLength));

    // Output bit index, which runs ahead of i by adjustLength for every finished row.
    int j = 0;

    for (int i = 0; i < intPixels.length; i++) {
      final int lastPixel = getColorRef(intPixels[i]);
      setPixel(j, lastPixel, imageBitArrayBW, imageBitArrayRU);
      j++;
      if ((i != 0) && (((i + 1) % image.getWidth()) == 0)) {
        // At end of line, repeat the last pixel so the line length
        // will be dividable by 8
        for (int k = 0; k < adjustLength; k++) {
          setPixel(j, lastPixel, imageBitArrayBW, imageBitArrayRU);
          j++;
        }
      }
    }
    // Each plane is rounded up to whole bytes before joining. The joined length is therefore 8
    // times the sum of both byte counts, and the second plane starts on a byte boundary.
    final ByteBuffer totalBuffer =
        ByteBuffer.allocate(imageBitArrayBW.getArrLength() + imageBitArrayRU.getArrLength());
    totalBuffer.put(imageBitArrayBW.asByteArray());
    totalBuffer.put(imageBitArrayRU.asByteArray());
    final BitArrayImage totalImage = new BitArrayImage(totalBuffer.array());

    return new ImageStringInfo(totalImage, (short) adjustLength);
  }

  /**
   * Index 0 sets only the second-plane bit, 1 sets both bits and 2 sets only the first-plane bit;
   * any other index leaves both clear.
   */
  private void setPixel(int bit, int colorRef, BitArrayImage imageBitArrayBW, BitArrayImage imageBitArrayRU) {
    if (colorRef == 0) {
      imageBitArrayRU.setBit(bit);
    } else if (colorRef == 1) {
      imageBitArrayBW.setBit(bit);
      imageBitArrayRU.setBit(bit);
    } else if (colorRef == 2) {
      imageBitArrayBW.setBit(bit);
    }
  }

  @Override
  protected ImageStringInfo bufferedImageToStringNoAdjust(BufferedImage image) {
    int[] intPixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
        image.getWidth());

    final BitArrayImage imageBitArrayBW = new BitArrayImage(intPixels.length);
    final BitArrayImage imageBitArrayRU = new BitArrayImage(intPixels.length);

    // getRGB returns pixels row by row, so when rows need no padding, index i is both the pixel
    // and the bit position.
    for (int i = 0; i < intPixels.length; i++) {
      final int colorRef = getColorRef(intPixels[i]);
      setPixel(i, colorRef, imageBitArrayBW, imageBitArrayRU);
    }

    final ByteBuffer totalBuffer =
        ByteBuffer.allocate(imageBitArrayBW.getArrLength() + imageBitArrayRU.getArrLength());
    totalBuffer.put(imageBitArrayBW.asByteArray());
    totalBuffer.put(imageBitArrayRU.asByteArray());
    final BitArrayImage totalImage = new BitArrayImage(totalBuffer.array());

    return new ImageStringInfo(totalImage, (short) 0);
  }

}
