/*
 * Extends the public label service with operations for code inside the label subsystem. These
 * cover processing frame transmission responses, linking, updating and unlinking with lifecycle
 * callbacks, paging through links, view page control, and refresh by barcode or item. Most take
 * already validated ValidESLBarcode or ValidItemId values.
 */
package se.tortevio.pricerlabel.service;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.general.Limit;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ItemESLLink;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.link.LinkStatus;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.LinkCallback;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.serverapi.ec.ConfigId;

public interface PricerLabelServiceInternal extends PricerLabelService {


	void processResponse(PLFTResponse response);


	void updatePriceDisplayProbCount();


	void snoozePLs(long time);


	/**
	 * Returns a LinkStatus and takes a frequency, while the overload further down returns a
	 * ResultCode and takes PLLifeCycleCallbacks instead.
	 */
	LinkStatus unlink(String pricerLabel, String subCell, ValidItemId itemId,
					  Integer channel, boolean overrideDuplicateOwner, Integer frequency, boolean newKeyCode)
							throws InvalidBarcodeException;


	/**
	 * updateKeyCode is a boxed Boolean, so it may be null, and a forceUpdate flag travels
	 * alongside the lifecycle callbacks.
	 */
	ResultCode linkPL(ValidESLBarcode pricerLabelBarcode, ValidItemId itemId,
					  ConfigId modelID, String refModelPrefix, Boolean updateKeyCode, LinkParameters linkParams,
					  List<PropertyValue> currentValueList, PLLifeCycleCallbacks callbacks, boolean forceUpdate);



	ResultCode updateESL(ValidESLBarcode barcode,
			List<PropertyValue> currentValueList,
			PLLifeCycleCallbacks callbacks, boolean overrideBlockQueue);


	/**
	 * Subcell here is se.tortevio.plframetransmission.Subcell, not the labelinfo Subcell used by
	 * unlinkItem.
	 */
	void forceUpdateIRKey(ValidESLBarcode barcode, Subcell sub, TransmissionPriority priority);


	/**
	 * Paging arguments are an offset and a limit, so the link list can be read in chunks.
	 */
	List<PLDBManager.LinkInfo> getAllLinkPLs(int offset, int limit);


	PricerLabel getPricerLabel(ValidESLBarcode eslBarcode);


	List<ValidESLBarcode> getESLsFromViewId(ConfigId viewId);


	void setBasePage(ConfigId viewId, List<ValidESLBarcode> barcodes);


	void setBasePageToActivePricePage(List<ValidESLBarcode> barcodes);


	ValidESLBarcode getBarcode(long eslId);


	/**
	 * Overloaded by label barcode, returning one MultiLink, and by item id, returning a
	 * collection.
	 */
	MultiLink getMultiLink(ValidESLBarcode parsEslBarcode);


	Collection<MultiLink> getMultiLink(ItemId itemId);


	/**
	 * Addresses the label by a long id and the page by a byte.
	 */
	void showTempViewPageforDM(long dmEslId, byte viewpageId);


	int processAllEsls(LinkCallback callback);


	/**
	 * Three refresh forms: one label, a collection of item ids, or a collection of label barcodes.
	 */
	void refreshLinkedPLs(ValidESLBarcode eslBarcode);


	void refreshLinkedPLsByItemIds(Collection<ItemId> itemIds);


	void refreshLinkedPLsByBarcodes(Collection<ValidESLBarcode> eslBarcodes);


	void resumePLRoaming();


	void restartESLsInInitiatedStates(TransmissionPriority priority);


	ResultCode unlink(String pricerLabel, String subCell, ValidItemId itemId,
			Integer channel, boolean overrideDuplicateOwner, PLLifeCycleCallbacks callbacks, boolean newKeyCode)
					throws InvalidBarcodeException;


	/**
	 * Redeclared with the same signature and exceptions as the inherited method.
	 */
	@Override
	void forceUpdate(Collection<ESLBarcode> labels) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException;


	/**
	 * Narrower overloads of the public String-barcode LED methods, taking a validated barcode and
	 * a short register.
	 */
	FlashLedResult flashLedOn(ValidESLBarcode barcode, short register, boolean b, boolean c);


	FlashLedResult flashLedOff(ValidESLBarcode barcode, boolean c);


	ResultCode updateLink(ValidESLBarcode eslBarcode, ValidItemId itemId, List<PropertyValue> currentValueList,
			PLLifeCycleCallbacks callbacks, boolean overrideBlockQueue);


	LinkStatus unlinkItem(ItemId itemId, se.tortevio.basesupport.pojo.labelinfo.Subcell subcell) throws LinkError;


	/**
	 * Returns a list of link lists for the given item ids; getAllLinks bounds its result by a
	 * Limit instead.
	 */
	List<List<ItemESLLink>> getItemLinks(List<ItemId> itemIds);


	List<ItemESLLink> getAllLinks(Limit limit);




	void dirtyFlagEsls(List<ValidESLBarcode> eslBarcode);




}
