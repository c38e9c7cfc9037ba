/*
 * Turns a label's composite image into the bit data and region description used to transmit it.
 * getImageTransmissionInfo first asks getMinimalImage for the region to send. When a partial
 * update is tried, that method compares the image against the last stored one, and it stores the
 * new image. A subclass then converts the region to bits through bufferedImageToString, and the
 * bits are compressed when that pays or is required. Subclasses supply the pixel-to-bit packing
 * for their palette and use getColorRef to map each pixel to an ESL colour index.
 */
package se.tortevio.pricerlabel.dm.image;

import java.awt.image.BufferedImage;
import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.layout.imaging.ImageComparator;
import se.tortevio.layout.imaging.exception.SizeDifferenceException;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.Image;
import se.tortevio.pricerlabel.dm.ImageCompressorBitArrayImage;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;

public abstract class ImageTransformer {

  private static final Logger log = LogManager.getLogger(ImageTransformer.class);

  protected final PricerLabel pricerLabel;

  protected final DeviceCapabilityReaderInternal devCap;

  protected final ESLType eslType;

  public Optional<ImageTransmissionInfo> getImageTransmissionInfo(BufferedImage compositeImage,
      int registerID, TransmissionParameters pars) {
    final EslDriverType driverType = devCap.getDriverType(pricerLabel.getBarcode());
    final Optional<Image> optional =
        getMinimalImage(compositeImage, registerID, driverType, pars);

    // Nothing changed and no minimal transmission was forced, so there is nothing to send.
    if (!optional.isPresent()) {
      return Optional.empty();
    }

    Image intersect = optional.get();
    final ImageStringInfo imageInfo =
        bufferedImageToString(intersect.getBufferedImage(), driverType);
    BitArrayImage imageBitArray = imageInfo.getImage();
    int imageLength = imageBitArray.getLength();
    BitArrayImage compressed = ImageCompressorBitArrayImage.getCompressedImage(imageBitArray);

    BitArrayImage imageBitArrayCompressed = compressed;
    int imageLengthcompressed = compressed.getLength();
    boolean compressImage = Boolean.TRUE;

    // Compression is used unless the label does not require it and the compressed bits are not
    // shorter. A tie, for example 400 bits both ways, sends uncompressed.
    if (pricerLabel.hasEslFeature(EslFeature.REQUIRES_COMPRESSION)) {
      // The ESL requires compressed data
      log.debug("D67228 : {} Always sending compressed data.", pricerLabel.getBarcode());
    } else if (imageLength <= imageLengthcompressed) {
      // Not much point sending compressed if string gets longer!
      compressImage = Boolean.FALSE;
      imageBitArrayCompressed = imageBitArray;
      log.trace("L67229 : {} Not DMPL and compressed size larger than uncompressed, sending uncompressed.",
          pricerLabel.getBarcode());
    } else {
      log.trace("L67230 : {} Not DMPL and compressed size smaller than uncompressed, sending compressed.",
          pricerLabel.getBarcode());
    }
    if (log.isDebugEnabled()) {
      log.debug(
          "L67231 : {} Image has size ({},{}) with start ({},{}) Compressed: {} Total no of pixels: {}",
          pricerLabel.getBarcode(), intersect.getBufferedImage().getWidth(), intersect
              .getBufferedImage().getHeight(), intersect.getStartX(), intersect.getStartY(),
          compressImage, compressImage ? imageLengthcompressed : imageLength);
    }
    final ImageTransmissionInfo result =
        new ImageTransmissionInfo(intersect.getImageInformation(), imageBitArrayCompressed,
            compressImage, intersect.isMinimalImageWithNoActualChanges());
    // The sent width includes the padding pixels added to each row: a 13-pixel-wide region padded
    // by 3 is reported as 16.
    result.getInfo().setWidth(Short.valueOf((short) (result.getInfo().getWidth() + imageInfo.getXAdjustment())));
    return Optional.of(result);
  }

  /**
   * Maps a pixel value from the image to the ESL type's colour index; subclasses test the result
   * against 0, 1 and 2.
   */
  protected int getColorRef(int colorRef) {
    return eslType.getESLColorRef(colorRef);
  }

  public ImageStringInfo bufferedImageToString(BufferedImage image, EslDriverType driverType) {
    // Padding is only added when the width is not a multiple of 8. Otherwise the subclass formula
    // 8 - width % 8 would add a whole extra byte to every row.
    if ((driverType.hasFeature(EslFeature.ALIGNED_TO_8BIT, pricerLabel.getBarcode()))
        && (image.getWidth() % 8 != 0)) {
      return bufferedImageToStringAdjust(image);
    }

    return bufferedImageToStringNoAdjust(image);
  }

  protected abstract ImageStringInfo bufferedImageToStringAdjust(BufferedImage image);

  protected abstract ImageStringInfo bufferedImageToStringNoAdjust(BufferedImage image);

  protected Optional<Image> getMinimalImage(BufferedImage compositeImage, int registerID,
      EslDriverType driverType, TransmissionParameters pars) {
    BufferedImage origImage = null;
    // Without a partial update attempt, origImage stays null and is passed as null to the
    // comparison.
    if (pars.isTryPartialUpdate()) {
      origImage = PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class)
          .readLatestOKImage(pricerLabel.getBarcode(), registerID);
    }

    Image intersect;
    try {
      intersect = ImageComparator
          .compare(origImage, compositeImage, driverType, pricerLabel.getBarcode());

      if (intersect == null) {
        if (!pars.isForceMinimalTransmission()) {
          return Optional.empty();
        }
        log.debug(
            "L67283 : {} No image to transmitt. Transmitting minimal image per request to change view data, probably keycode.",
            pricerLabel.getBarcode());
        // Falls back to a 1x1 region at the origin, flagged as carrying no actual changes; the
        // flag is passed on into the ImageTransmissionInfo.
        intersect = ImageComparator.getAnchoredImage(compositeImage, 0, 0, 1, 1, driverType,
            pricerLabel.getBarcode());
        intersect.setMinimalImageWithNoActualChanges(true);
      }
    } catch (SizeDifferenceException e) {
      log.error("E43775 : Difference in image dimension. Should never happen.: " + e.getMessage());
      return Optional.empty();
    }
    // The image is stored after the comparison, so the next call compares against it. The store is
    // not reached when the method returns empty above, and it is skipped for unlink requests.
    if (!pars.isUnlinkRequest()) {
      PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).writeImage(pricerLabel.getBarcode(), registerID,
          compositeImage);
    }
    // With partial update switched off system-wide, the whole composite is sent from the origin,
    // while the flags set on the compared image are kept.
    if (!PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(SystemParameters.PARTIAL_UPDATE)) {
      log.trace("L43876 : {} Not using partial update", pricerLabel.getBarcode());
      intersect.setBufferedImage(compositeImage);
      intersect.setStartX(0);
      intersect.setStartY(0);
    } else {
      log.trace("L43877 : {} Using partial update", pricerLabel.getBarcode());
    }
    return Optional.of(intersect);
  }

  @ConstructorProperties({"pricerLabel", "devCap", "eslType"})
  public ImageTransformer(PricerLabel pricerLabel, DeviceCapabilityReaderInternal devCap, ESLType eslType) {
    this.pricerLabel = pricerLabel;
    this.devCap = devCap;
    this.eslType = eslType;
  }

  /**
   * Packed bits of one image region, plus the number of padding pixels appended to each row, which
   * is 0 when no padding was added.
   */
  @AllArgsConstructor
  @EqualsAndHashCode
  @ToString
  public static class ImageStringInfo {

    @Getter
    private final BitArrayImage image;

    @Getter
    private final short xAdjustment;
  }
}
