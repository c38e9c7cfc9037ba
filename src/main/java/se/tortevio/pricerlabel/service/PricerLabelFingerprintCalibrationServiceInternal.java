/*
 * Adds a snapshot-and-clear pair to the calibration service: getAffectedBarcodes returns the added
 * and removed lists together, and removeAffectedBarcodes deletes what such a snapshot lists.
 */
package se.tortevio.pricerlabel.service;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

public interface PricerLabelFingerprintCalibrationServiceInternal extends PricerLabelFingerprintCalibrationService {

	FingerprintBarcodes getAffectedBarcodes();

	void removeAffectedBarcodes(FingerprintBarcodes bars);

	@Data
	public static class FingerprintBarcodes {
		final private List<ValidESLBarcode> added;
		final private List<ValidESLBarcode> removed;

		@ConstructorProperties({"added", "removed"})
		public FingerprintBarcodes(List<ValidESLBarcode> added, List<ValidESLBarcode> removed) {
			this.added = added;
			this.removed = removed;
		}
	}

}
