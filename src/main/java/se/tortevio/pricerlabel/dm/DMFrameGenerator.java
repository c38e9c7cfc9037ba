/*
 * Builds the transmission request that sends one view's image to a register of a DM label.
 * getTransmissionRequest picks a key code from the view and system settings, or from preload key
 * codes for preload requests on page-switching labels. It then decides whether the display
 * refreshes and whether a set-base-page step is sent. Finally it renders and transforms the image
 * and attaches it through a data generator placed on the request. The request's time allowance
 * grows by the screen refresh time only when a refresh is sent, and an unconfigured ESL type falls
 * back to one built from the driver type.
 */
package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.dmdata.factories.ImageInformation;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.jpa.services.ShowViewDMInfoService;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.broadcast.ShowViewD2DMCommand;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;
import se.tortevio.pricerlabel.dm.image.ImageTransformerFactory;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.errors.EslTypeDoesNotExistException;

public class DMFrameGenerator extends AbstractFrameGenerator implements FrameGenerator {

	private final static Logger log = LogManager.getLogger(DMFrameGenerator.class);
	private final ESLConfigurationServiceInternal configService;
	private final SystemParameterInternal systemParameter;

	public DMFrameGenerator(PricerLabel pricerLabel, DeviceCapabilityReaderInternal devCap, ESLConfigurationServiceInternal configService, SystemParameterInternal systemParameter) {
		super(devCap, pricerLabel);
		this.configService = configService;
		this.systemParameter = systemParameter;
	}

	@Override
	public PLFTRequest getTransmissionRequest(PLRequest plRequest, ESLView view, ESLFieldData fd, int register, TransmissionParameters pars, ESLModel eslModel) {
		log.trace("L43520 : {} View Data Content is generated for view {}", pricerLabel.getBarcode(), view.getName());

		// Stays 0 for labels with the DMPL feature unless the preload branch below sets it.
		int keycode = 0;

		if (!pricerLabel.hasEslFeature(EslFeature.DMPL)) {
			keycode = calculateViewKeyCode(view);
		}

		EslDriverType driverType = devCap.getDeviceCapabilities(plRequest.getBarcode()).getDriverType();
		// Stays null when the driver's type is not configured, and the preload check below then
		// treats the type as not supporting preloading.
		ESLType eslType = null;

		try {
			eslType = configService.getType(driverType.getType());
		} catch (EslTypeDoesNotExistException e) {
			log.debug("L52169 : Type: {} does not exist. If appears during arbitrary unlink of unconfigured type this is not a problem.", driverType.getType());
		}

		// A register of -1 produces no request, and the caller gets null.
		if (register == -1) {
			return null;
		}

		// Preload key codes apply only when the label supports page switching, the type exists and
		// supports preloading for this barcode, and the request type is preload related. If no key
		// code is available, the earlier key code is kept.
		if (pricerLabel.isPageSwitchingSupported() && ((eslType != null && eslType.isSupportsPreloading(plRequest.getBarcode()) && plRequest.getRequestType().isPreloadRelated() ))) {
			try {
				keycode = PricerApplicationContextHolder.getBean(PreloadKeyCodes.class).getKeyCode(plRequest.getValidFrom(), driverType.getSecondaryPricePage());
			} catch (PreloadKeyCodeNotAvailableException e) {
				log.warn("L43681 : Key code not available: " + e.getMessage(), e);
			}
		}

		log.debug("A44680 : {} Generating transmission request for {} for page {} with keycode {}/0x{}", plRequest.getBarcode(), plRequest, register, keycode, Integer.toHexString(keycode));

		// This reset comes after the log line, so the log shows the key code as it was before the
		// reset.
		if (pars.isForceKeycodeReset()) {
			keycode = 0;
		}

		// By default any non-info view refreshes, unless the request is a preload.
		boolean refreshDisplayAfterUpdate = !view.isInfoView() && !plRequest.isPreloadRequest();

		boolean sendSetBasePage = false;

		// For labels in the current show-view DM job, only price views refresh, and set-base-page
		// follows that refresh decision.
		if (isPartOfCurrentSVDMJob(pricerLabel.getBarcode())) {
			refreshDisplayAfterUpdate = view.isPriceView() && !plRequest.isPreloadRequest();
			sendSetBasePage = refreshDisplayAfterUpdate;
		}

		// Price and off views send set-base-page for forced updates, links and unlink-related
		// requests, even when the show-view job rule above left it off.
		if ((view.isPriceView() || view.isOffView()) && (plRequest.getRequestType().isForcedUpdateOrLink() || plRequest.getRequestType().isUnlinkRelated())) {
			sendSetBasePage = true;
		}

		// Info views refresh while a ShowViewSmartTag job runs, even for preload requests.
		if (view.isInfoView() && JobSchedulerImpl.getSingleton().isJobTypeRunning(SchedulableJobType.ShowViewSmartTag)) {
			refreshDisplayAfterUpdate = true;
		}

		// If no image info is produced, a zero-sized empty image is used, so a request is still
		// built.
		ImageTransmissionInfo trsInfo = getImageForTransmission(register, fd, pars).orElse(new ImageTransmissionInfo(new ImageInformation((short) 0, (short) 0, (short) 0, (short) 0), new BitArrayImage(0), false, false));
		boolean strongLed = systemParameter.getBoolean(SystemParameters.STRONG_LED);

		// A minimal image with no actual changes turns the refresh off, whatever was decided
		// above.
		refreshDisplayAfterUpdate = refreshDisplayAfterUpdate && !trsInfo.isMinimalImageWithNoActualChanges();

		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, new ViewInfo(view.getId(), register, view.getType()), getDisplayRefreshTime(refreshDisplayAfterUpdate));
		// Used registers are looked up lazily and only when set-base-page is sent; otherwise the
		// empty-registers supplier is used.
		Supplier<Set<Byte>> usedRegs = sendSetBasePage ? () -> eslModel.getUsedRegistersNoLed(pricerLabel.getBarcode(), plRequest.getDriver()) : ESLModel::getEmptyUsedRegisters;
		PLFTDataGenerator dataGen = PLFTDataGeneratorFactory.getImageTransmissionGenerator(usedRegs, view, register, keycode, refreshDisplayAfterUpdate, trsInfo, plftRequest, pricerLabel, fd.isFlashLed(), fd.isForceLedOffTransmission(), sendSetBasePage, strongLed);
		plftRequest.getData(null).setDataGenerator(dataGen);
		return plftRequest;
	}

	/**
	 * Example: a processing time of 2 and a screen refresh time of 5 give 7 when the screen
	 * updates, and 2 otherwise.
	 */
	private int getDisplayRefreshTime(boolean screenUpdate) {
		EslDriverType driverType = devCap.getDriverType(pricerLabel.getBarcode());

		if (screenUpdate) {
			return driverType.getProcessingTime() + driverType.getScreenRefreshTime();
		} else {
			return driverType.getProcessingTime();
		}
	}

	/**
	 * With show-view smart tags enabled, the key code is computed from a register. That register
	 * is 0, or the view's config register for info views on labels with the long broadcast temp
	 * page feature. Otherwise the system key code is narrowed to short.
	 */
	private short calculateViewKeyCode(ESLView view) {
		byte register = 0;

		if (systemParameter.getBoolean(SystemParameters.SHOW_VIEW_SMARTTAG_ENABLE)) {

			if (view.isInfoView() && pricerLabel.hasEslFeature(EslFeature.LONG_BROADCAST_TEMPPAGE)) {
				register = view.getConfigRegister().byteValue();
			}
			return ShowViewD2DMCommand.calcViewKeyCode(register);
		} else {
			return (short) PLDBManager.getSingletonX().getSystemKeyCode();
		}

	}

	private boolean isPartOfCurrentSVDMJob(ValidESLBarcode barcode) {
		ShowViewDMInfoService svdm = PricerApplicationContextHolder.getBean(ShowViewDMInfoService.class);
		// The service is closed in finally, so it is released even when the check throws.
		try {
			return svdm.isPartOfCurrentSVDMJob(barcode);
		} finally {
			svdm.close();
		}
	}

	private Optional<ImageTransmissionInfo> getImageForTransmission(int registerID, ESLFieldData fd, TransmissionParameters pars) {
		BufferedImage compositeImage = getImage(fd);

		// An unconfigured type falls back to a type built from the PL type id and the driver type,
		// with null for the second argument.
		ESLType type;
		try {
			type = configService.getType(pricerLabel.getBarcode().getPLTypeId());
		} catch (EslTypeDoesNotExistException e) {
			type = new ESLType(pricerLabel.getBarcode().getPLTypeId(), null, devCap.getDriverType(pricerLabel.getBarcode()));
		}

		return ImageTransformerFactory.create(pricerLabel, devCap, type).getImageTransmissionInfo(compositeImage, registerID, pars);
	}

}
