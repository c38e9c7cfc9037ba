/*
 * Declares the outward-facing operations on shelf labels: lookup, linking and unlinking items, LED
 * flashing, forced and bulk updates, IR key handling, image reads and checksum verification.
 * Barcodes arrive either as raw String or ESLBarcode values or as ValidESLBarcode. None of the
 * methods taking ValidESLBarcode declares InvalidBarcodeException, while several taking the other
 * forms do.
 */
package se.tortevio.pricerlabel.service;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.basesupport.pojo.labelinfo.Subcell;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.r3_3.remote.RemoteIRKey;
import se.tortevio.serverapi.ec.ConfigId;

public interface PricerLabelService {


	ESL getESL(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;

	/**
	 * Channel and frequency are boxed Integer parameters, so callers may pass null for them.
	 */
	LinkStatus unlink(ESLBarcode barcode, Subcell subcell, Integer channel, Integer frequency) throws LinkError;


	/**
	 * Takes the barcode as a plain String and the register as an int; the internal overload takes
	 * a ValidESLBarcode and a short register.
	 */
	FlashLedResult flashLedOn(String barcode, int register, boolean blink, boolean overrideBlockQueue);

	FlashLedResult flashLedOff(String barcode, boolean overrideBlockQueue);


	void updatePosterItems(List<PosterItem> changedListEntities, ESLBarcode barcode, ConfigId modelId)
			throws InvalidBarcodeException, LinkError, UnknownDeviceTypeException;


	/**
	 * Returns the same ConfigId model id type that updatePosterItems accepts, and declares only
	 * UnknownDeviceTypeException.
	 */
	ConfigId getModelIdForLinkedESL(ValidESLBarcode barcode) throws UnknownDeviceTypeException;


	LinkStatus link(ItemId itemId, ESLBarcode barcode, LinkInformation linkInfo) throws LinkError;


	HashMap<String, Object> getPlInformation(String barcode) throws InvalidBarcodeException;


	void refreshAllLabels(boolean isRepair);


	void forceUpdateAll(TransmissionPriority priority);


	void updateESLKeyCode(String keyCode);


	String getDefaultKeyCode();


	String getSubcellForUnlink(ValidESLBarcode barcode, String subcell);


	void forcedUpdate(ValidESLBarcode barcode,	TransmissionPriority priority);

	int forcedUpdateDirtyLabels();

	Map<Integer, ValidItemId> getLinkedItemIds(String barcode);


	ResultCode getLinkStatus(long id);


	/**
	 * The IR key methods take the barcode as a String and return a String result, declaring both
	 * barcode and device type exceptions.
	 */
	String removeIRKey(String barcode, String subCell) throws InvalidBarcodeException, UnknownDeviceTypeException;


	String insertIRKey(String barcode, String irCode) throws InvalidBarcodeException, UnknownDeviceTypeException;


	/**
	 * Two forms of failed-unlink cleanup: every label at once, or one label by ESLBarcode, the
	 * latter declaring barcode and device exceptions.
	 */
	void removeAllFailedUnlink();


	void removeFailedUnlink(ESLBarcode eslBarcode) throws UnknownDeviceTypeException, InvalidBarcodeException;

	/**
	 * Should not be used as it can be large io blast.
	 */
	List<ESL> getLinkedESLs(ItemId itemId);


	List<RemoteIRKey> getAllLinkedIRKeys();


	String getSubcellForHost(String host, ValidESLBarcode barcode);


	String forceUpdateIRKey(String barcode, String subCell) throws InvalidBarcodeException, UnknownDeviceTypeException;


	/**
	 * The only method here that declares RemoteException; PricerLabelServiceInternal redeclares it
	 * unchanged.
	 */
	void forceUpdate(Collection<ESLBarcode> labels) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException;


	HashMap<String, String> getIRKeyInfo(String barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;


	/**
	 * Returns raw bytes and declares IOException, unlike
	 * PricerLabelImageServiceInternal.readLatestOKImage, which returns a decoded BufferedImage or
	 * null.
	 */
	byte[] readLatestOkImage(String barcode, int register) throws IOException, InvalidBarcodeException, UnknownDeviceTypeException;


	Map<Integer, Collection<PropertyValue>> getLinkProperties(ESLBarcode barcode) throws InvalidBarcodeException, UnknownDeviceTypeException;


	int getActiveRegisterForPL(ValidESLBarcode linkBarcode, ESLType eslType, DeviceCapabilities deviceCapabilities);


	String getPricerLabelPropertyValue(ValidESLBarcode eslBarcode, PropertyId valueOf);


	ChecksumResult verifyChecksum(ValidESLBarcode eslBarcode, int registerId);


	/**
	 * with content for linked image.
	 */
	ChecksumResult verifyChecksum(ValidESLBarcode eslBarcode, int registerId, byte[] image);


	/**
	 * Checks the LED state instead of a register. All three verify methods return a
	 * ChecksumResult, and getChecksumRequestState reads a state by a Long request id.
	 */
	ChecksumResult verifyLedState(ValidESLBarcode eslBarcode, boolean state);


	ChecksumState getChecksumRequestState(Long requestId);


}
