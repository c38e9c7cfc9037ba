/*
 * Declares one accessor for each of a set of shared internal services, covering label
 * configuration, subcells, posters, server alerts, checksums, images, LED keep-alive, transmission
 * requests and system parameters. Code holding a single CommonServices reference can reach all of
 * them. How each service is created or cached is left to the implementing class.
 */
package se.tortevio.bootloader;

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

public interface CommonServices {
	
	public ESLConfigurationServiceInternal getConfigService();

	public SubcellServiceInternal getSubcellService();
	
	public DeviceCapabilityReaderInternal getDevCap();
	
	public PosterServiceInternal getPosterService();
	
	public PosterConfigurationServiceInternal getPosterConfigurationService();
	
	public ServerAlertServiceInternal getServerAlertService();
	
	public ChecksumService getChecksumService();
	
	public PricerLabelImageServiceInternal getImageService();
	
	public FlashLedKeepAliveService getFlashLedKeepAliveService();
	
	public TransmissionRequestServiceInternal getTransmissionRequestService();
	
	public SystemParameterInternal getSystemParameter();
}
