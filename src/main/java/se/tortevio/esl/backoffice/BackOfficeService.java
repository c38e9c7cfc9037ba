/*
 * Item and label operations used by back-office work. updateItem takes item data as a string map
 * and reports success as a boolean. updateEslProperties can fail through a remote call, an invalid
 * barcode or an unknown device type.
 */
package se.tortevio.esl.backoffice;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.UnknownDeviceTypeException;

public interface BackOfficeService {

	boolean updateItem(String itemId, Map<String, String> itemInfo);

	List<Map<String, Object>> getLegacyPfiInfo();

	/**
	 * Takes an ESLBarcode that may not yet be valid, while isUnloadedAndUnlinked requires a
	 * ValidESLBarcode.
	 */
	String updateEslProperties(ESLBarcode barcode, List<PropertyValue> eslProperties) throws RemoteException, InvalidBarcodeException, UnknownDeviceTypeException;

	boolean isUnloadedAndUnlinked(ValidESLBarcode barcode);

	se.tortevio.basesupport.pojo.general.UpdateStatus getLastUpdateStatus();
}
