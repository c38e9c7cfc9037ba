/*
 * Builds the transmission request for a DM-MCMI label view. It requires a non-null view and label,
 * and it takes the register from the view's config registry rather than from the passed value. For
 * updates and preload requests, the rendered image is compared with the latest stored OK image,
 * and a null comparison result means a zero-sized image is sent. Otherwise the image is converted
 * to a two-color bit array, stored unless the request is an unlink, and compressed. The result
 * goes to a DM-MCMI data generator on a request whose time is the driver's recharge time.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.dmdata.factories.ImageInformation;
import se.tortevio.layout.imaging.ImageComparator;
import se.tortevio.layout.imaging.exception.SizeDifferenceException;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorDMMCMIImage;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;
import se.tortevio.pricerlabel.dm.image.ImageTransformerTwoColor;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;
import se.tortevio.serverapi.errors.EslTypeDoesNotExistException;

public class DMMCMIFrameGenerator extends AbstractFrameGenerator implements FrameGenerator {

	private final static Logger log = LogManager.getLogger(DMMCMIFrameGenerator.class);
	private final ESLConfigurationServiceInternal configService;

	public DMMCMIFrameGenerator(PricerLabel pricerLabel, DeviceCapabilityReaderInternal devCap, ESLConfigurationServiceInternal configService) {
		super(devCap, pricerLabel);
		this.configService = configService;
	}

	@Override
	public PLFTRequest getTransmissionRequest(PLRequest plRequest, ESLView view, ESLFieldData fd, int unused, TransmissionParameters pars, ESLModel eslModel) {
		// Both null checks log and throw a runtime exception instead of building a request.
		if (view == null) {
			log.error("E43850 :  Error - view is null ");
			throw new PricerRuntimeException("Error - view is null ");
		}

		if (this.pricerLabel == null) {
			log.error("E43851 :  Error - pricerLabel is null ");
			throw new PricerRuntimeException("Error - pricerLabel is null ");
		}

		// The interface's register argument is ignored; this value is used for the image lookup,
		// the image store and the ViewInfo.
		int register = view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE);
		ImageTransmissionInfo trsInfo = this.getImageData(plRequest, register, fd, pars);

		// A null result still yields a request, carrying a zero-sized empty image.
		if(trsInfo == null) {
			trsInfo = new ImageTransmissionInfo(new ImageInformation((short) 0, (short) 0, (short) 0, (short) 0), new BitArrayImage(0), false, false);
		}

		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, new ViewInfo(view.getId(), register, view.getType()),devCap.getDriverType(pricerLabel.getBarcode()).getRechargeTime());
		log.debug("L43020 : {} TransmissionRequest created for DM-MCMI", this.pricerLabel.getBarcode());
		PLFTDataGeneratorDMMCMIImage dataGen = new PLFTDataGeneratorDMMCMIImage(pricerLabel, view, plftRequest, trsInfo);
		plftRequest.getData(null).setDataGenerator(dataGen);
		return plftRequest;
	}

	private ImageTransmissionInfo getImageData(PLRequest plRequest, int registerID, ESLFieldData fd, TransmissionParameters pars) {

		BufferedImage compositeImage = this.getImage(fd);
		BufferedImage origImage = null;

		// Other request types leave origImage null, so the comparison runs against no previous
		// image.
		if (plRequest.isOfType(PLRequestType.UPDATE) || plRequest.getRequestType().isPreloadRelated()) {
			origImage = PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).readLatestOKImage(this.pricerLabel.getBarcode(), registerID);
		}

		EslDriverType driverType = devCap.getDriverType(pricerLabel.getBarcode());

		try {
			Image intersect = ImageComparator.compare(origImage, compositeImage, driverType, pricerLabel.getBarcode());
			if (intersect == null) {
				log.info("L65191 :  No have frames to send for with ESL Barcode" + this.pricerLabel.getBarcode());
				return null;
			}
		} catch (SizeDifferenceException e) {
			log.error("L65192 : Difference in image dimension. Should never happen.: " + e.getMessage());
		}

		ESLType type;
		try {
			type = configService.getType(pricerLabel.getBarcode().getPLTypeId());
		} catch (EslTypeDoesNotExistException e) {
			type = new ESLType(pricerLabel.getBarcode().getPLTypeId(), null, devCap.getDriverType(pricerLabel.getBarcode()));
		}

		// The two-color bit array is the image that gets compressed, while the width and height in
		// the result come from the rendered image, narrowed to short.
		BitArrayImage strCompositeImage = new ImageTransformerTwoColor(pricerLabel, devCap, type).bufferedImageToString(compositeImage, driverType).getImage();
		// The rendered image is written before compression, and only for non-unlink requests, so
		// unlink images are not stored for this register.
		if (!pars.isUnlinkRequest()) {
			PricerApplicationContextHolder.getBean(PricerLabelImageServiceInternal.class).writeImage(pricerLabel.getBarcode(), registerID, compositeImage);

		}

		BitArrayImage compressedImage = ImageCompressorBitArrayImage.getCompressedImage(strCompositeImage);
		return new ImageTransmissionInfo(new ImageInformation((short) compositeImage.getWidth(), (short) compositeImage.getHeight(), (short) 0, (short) 0), compressedImage, true, false);
	}
}
