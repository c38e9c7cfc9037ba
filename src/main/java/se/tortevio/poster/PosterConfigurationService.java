/*
 * Declares the operations on poster configurations. They create a configuration from a barcode, an
 * IP address and a poster version, create, update and delete stored posters, reboot a poster and
 * change its network settings. Three checks tell whether a poster's configuration, its items or a
 * template changed after a given time, and only these three declare java.rmi.RemoteException.
 */
package se.tortevio.poster;

import java.rmi.RemoteException;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.PosterConfigurationException;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.basesupport.pojo.poster.PosterNetworkConfiguration;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.jpa.exception.PricerDBException;

public interface PosterConfigurationService {

	/**
	 * Takes a plain ESLBarcode, unlike deletePoster and rebootPoster, and declares the barcode and
	 * device type exceptions besides the database one.
	 */
	void createPosterConfiguration(ESLBarcode barcode, String ipAddress,String posterVersion) throws PricerDBException, InvalidBarcodeException, UnknownDeviceTypeException;

	void createPoster(PosterConfiguration posterConfiguration) throws PricerDBException;

	void updatePoster(PosterConfiguration posterConfiguration, boolean updateLastContact);

	void deletePoster(ValidESLBarcode hwid) throws PricerDBException;

	void rebootPoster(ValidESLBarcode hwid) throws PosterConfigurationException;

	void configureNetwork(ValidESLBarcode hwid, PosterNetworkConfiguration pnc) throws PosterConfigurationException;

	boolean isPosterConfigChangedSinceTime(String posterId, long time) throws RemoteException;

	boolean isPosterItemsChangedSinceTime(String posterId, long time) throws RemoteException;

	boolean isPosterTemplateChangedSinceTime(Integer templateId, long time) throws RemoteException;
}
