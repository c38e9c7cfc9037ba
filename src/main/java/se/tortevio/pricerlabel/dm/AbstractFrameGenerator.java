/*
 * Base for frame generators. It holds a label, its device-capability reader and an image service
 * taken from the application context. It renders the label's display image for a set of field
 * data.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.image.ImageUtil;
import se.tortevio.esl.image.impl.EslImageImpl;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.enums.ESLOrientation;

public class AbstractFrameGenerator {

	private final EslImageImpl eslImageImpl;
	protected final DeviceCapabilityReaderInternal devCap;
	protected final PricerLabel pricerLabel;

	public AbstractFrameGenerator(DeviceCapabilityReaderInternal devCap, PricerLabel pricerLabel) {
		this.devCap = devCap;
		this.pricerLabel = pricerLabel;
		this.eslImageImpl = PricerApplicationContextHolder.getBean(EslImageImpl.class);
	}

	protected BufferedImage getImage(ESLFieldData fd) {
		BufferedImage compositeImage = eslImageImpl.getDMImage(devCap.getDeviceCapabilities(pricerLabel.getBarcode().getPLTypeId()), fd);
		ESLOrientation orientation = fd.getEslOrientation();
		// A null orientation is treated like 0 degrees. Any other orientation rotates the image by
		// the negated rotation, passing the image's current width and height.
		if (orientation != null && !orientation.equals(ESLOrientation.DEGREES_0)) {
			compositeImage = ImageUtil.scaleAndRotate(compositeImage, -orientation.getRotation(), compositeImage.getWidth(), compositeImage.getHeight(), false, false, false, false);
		}
		return compositeImage;
	}
}
