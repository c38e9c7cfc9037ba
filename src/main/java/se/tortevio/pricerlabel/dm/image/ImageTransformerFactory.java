/*
 * Chooses the image transformer by the size of the colour palette that the label's driver type
 * reports. Two colours get the single-plane transformer and three colours get the two-plane one.
 * Any other size is logged and rejected with an IllegalArgumentException, so no transformer is
 * returned for such labels.
 */
package se.tortevio.pricerlabel.dm.image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.pricerlabel.PricerLabel;

public class ImageTransformerFactory {

  private static final Logger log = LogManager.getLogger(ImageTransformerFactory.class);
  
  public static ImageTransformer create(PricerLabel pricerLabel, DeviceCapabilityReaderInternal devCap, ESLType eslType) {
    
    EslDriverType driverType = devCap.getDriverType(pricerLabel.getBarcode());
    
    if (driverType.getColorPalette().size() == 2) {
      return new ImageTransformerTwoColor(pricerLabel, devCap, eslType);
    } else if (driverType.getColorPalette().size() == 3) {
      return new ImageTransformerThreeColor(pricerLabel, devCap, eslType);
    }
    
    log.error("L67227 : Unsupported Color palette, size: {}", driverType.getColorPalette().size());
    throw new IllegalArgumentException("Unsupported Color palette");
  }
  
}
