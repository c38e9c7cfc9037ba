/*
 * Turns the DM labels that the database marks for firmware upgrade into upload requests on the
 * shared request queue, and passes firmware state changes straight to DMPLDBManager.
 */
package se.tortevio.pricerlabel.dm;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;

/**
 * Take care of the initiation of firmware upgrade.
 */
public final class FirmwareUpgradeController {
	private static final Logger log = LogManager.getLogger(FirmwareUpgradeController.class);
	/**
	 * Volatile so the double-checked creation in getSingleton never hands another thread a
	 * half-built instance.
	 */
	private static volatile FirmwareUpgradeController theSingleton = null;

	private FirmwareUpgradeController() {
	}

	public static FirmwareUpgradeController getSingleton() {
		if (theSingleton == null) {
			synchronized (FirmwareUpgradeController.class) {
				if (theSingleton == null) {
					theSingleton = new FirmwareUpgradeController();
				}
			}
		}
		return theSingleton;
	}

	public void upgradeFirmware() {
		DMPLDBManager dmplDBManager = DMPLDBManager.getSingleton();
		List<ValidESLBarcode> upgradableEslBarcodes = dmplDBManager.getAllDmEslsForFWUpgrade();
		for (ValidESLBarcode barcode : upgradableEslBarcodes) {
			// One UPLOAD_FIRMWARE request per barcode at UpdateBatch priority. An empty list
			// queues nothing.
			PLRequest plRequest = new PLRequest(PLRequestType.UPLOAD_FIRMWARE, barcode, TransmissionPriority.UpdateBatch);
			PLRequestQueue.getInstance().add(plRequest);
		}
	}

	public void setFWState(FirmwareStates fwState, ValidESLBarcode barcode) {
		DMPLDBManager.getSingleton().updateFWState(fwState, barcode);
	}
}
