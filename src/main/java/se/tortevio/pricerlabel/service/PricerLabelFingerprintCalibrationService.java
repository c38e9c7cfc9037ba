/*
 * Declares two barcode lists, added and removed, which add, remove and removeAdded change. It also
 * declares a cloud StoreFingerprint that can be fetched or invalidated.
 */
package se.tortevio.pricerlabel.service;

import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;

/**
 * The labels added to and removed from the store fingerprint, and the fingerprint kept in the
 * cloud.
 */
public interface PricerLabelFingerprintCalibrationService {

	List<ValidESLBarcode> getAllAdded();

	List<ValidESLBarcode> getAllRemoved();

	void add(ValidESLBarcode barcode);

	void remove(ValidESLBarcode barcode);

	void removeAdded(List<ValidESLBarcode> barcodes);

	StoreFingerprint getCloudFingerprint();

	void invalidateCloudFingerprint();
}
