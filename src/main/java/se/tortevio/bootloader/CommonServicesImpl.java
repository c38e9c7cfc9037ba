/*
 * A Spring-managed holder that receives eleven service collaborators through its one constructor
 * and hands each back unchanged from a matching getter. Nothing is created, wrapped or looked up
 * here. Every reference is fixed at construction, and the same instance is returned on every call,
 * so other code can reach all of these services through this one injected object.
 */
package se.tortevio.bootloader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.poster.PosterConfigurationServiceInternal;
import se.tortevio.poster.PosterServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.ChecksumService;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.service.PricerLabelImageServiceInternal;

/**
 * Registered under the explicit bean name "CommonServices", so lookups by name must use that
 * string rather than the default name Spring would derive from the class name.
 */
@Service("CommonServices")
public final class CommonServicesImpl implements CommonServices {

	/**
	 * All fields are final and assigned only in the constructor, so the set of services cannot
	 * change after the bean is built and is visible to any thread once construction completes.
	 */
	private final ESLConfigurationServiceInternal configService;
	private final SubcellServiceInternal subcellService;
	private final DeviceCapabilityReaderInternal devCap;
	private final PosterServiceInternal posterService;
	private final PosterConfigurationServiceInternal posterConfigurationService;
	private final ServerAlertServiceInternal serverAlertService;

	private final ChecksumService checksumService;
	private final PricerLabelImageServiceInternal imageService;
	private final FlashLedKeepAliveService flashLedKeepAliveService;
	private final TransmissionRequestServiceInternal transmissionRequestService;
	private final SystemParameterInternal systemParameter;

	/**
	 * Spring resolves each parameter by type from the application context, and bean creation fails
	 * if one has no matching bean. No null checks are made, so whatever reference is supplied is
	 * stored and later returned as is.
	 */
	@Autowired
	public CommonServicesImpl(ESLConfigurationServiceInternal configService,
			SubcellServiceInternal subcellService,
			DeviceCapabilityReaderInternal devCap,
			PosterServiceInternal posterService,
			PosterConfigurationServiceInternal posterConfigurationService,
			ServerAlertServiceInternal serverAlertService,
			ChecksumService checksumService,
			PricerLabelImageServiceInternal imageService,
			FlashLedKeepAliveService flashLedKeepAliveService,
			TransmissionRequestServiceInternal transmissionRequestService,
			SystemParameterInternal systemParameter) {

		this.configService = configService;
		this.subcellService = subcellService;
		this.devCap = devCap;
		this.posterService = posterService;
		this.posterConfigurationService = posterConfigurationService;

		this.serverAlertService = serverAlertService;
		this.checksumService = checksumService;
		this.imageService = imageService;
		this.flashLedKeepAliveService = flashLedKeepAliveService;
		this.transmissionRequestService = transmissionRequestService;
		this.systemParameter = systemParameter;
	}

	/**
	 * Each getter returns the stored reference itself, not a copy, so every caller works with the
	 * same service instance.
	 */
	@Override
	public ESLConfigurationServiceInternal getConfigService() {
		return configService;
	}

	@Override
	public SubcellServiceInternal getSubcellService() {
		return subcellService;
	}

	@Override
	public DeviceCapabilityReaderInternal getDevCap() {
		return devCap;
	}

	@Override
	public PosterServiceInternal getPosterService() {
		return posterService;
	}

	@Override
	public PosterConfigurationServiceInternal getPosterConfigurationService() {
		return posterConfigurationService;
	}

	@Override
	public ServerAlertServiceInternal getServerAlertService() {
		return serverAlertService;
	}

	@Override
	public ChecksumService getChecksumService() {
		return checksumService;
	}

	@Override
	public PricerLabelImageServiceInternal getImageService() {
		return imageService;
	}

	@Override
	public FlashLedKeepAliveService getFlashLedKeepAliveService() {
		return flashLedKeepAliveService;
	}

	@Override
	public TransmissionRequestServiceInternal getTransmissionRequestService() {
		return transmissionRequestService;
	}

	@Override
	public SystemParameterInternal getSystemParameter() {
		return systemParameter;
	}
}
