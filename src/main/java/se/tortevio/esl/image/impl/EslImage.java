/*
 * Declares building the DM image for a device type from its field data.
 */
package se.tortevio.esl.image.impl;

import java.awt.image.BufferedImage;

import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.eslconfig.configpojo.ESLFieldData;

public interface EslImage {

	BufferedImage getDMImage(DeviceCapabilities type, ESLFieldData fd);
}
