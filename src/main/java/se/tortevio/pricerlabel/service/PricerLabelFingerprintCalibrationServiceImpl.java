/*
 * Tracks labels added to and removed from fingerprint calibration in two repositories, and caches
 * the store fingerprint fetched from the cloud API. add records a barcode in the calibration
 * table, and remove moves it from that table into the remove table. getAffectedBarcodes takes a
 * snapshot of both tables, and removeAffectedBarcodes deletes only the barcodes listed in a
 * snapshot, so entries recorded after it remain. Most methods are synchronized on the instance,
 * which serializes them and guards the two cache fields.
 */
package se.tortevio.pricerlabel.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.jpa.entity.FingerprintCalibration;
import se.tortevio.jpa.entity.FingerprintRemove;
import se.tortevio.jpa.repositories.FingerprintCalibrationRepository;
import se.tortevio.jpa.repositories.FingerprintRemoveRepository;

@Service("PricerLabelFingerprintCalibrationService")
public class PricerLabelFingerprintCalibrationServiceImpl implements PricerLabelFingerprintCalibrationServiceInternal {

	private static final Logger log = LogManager.getLogger(PricerLabelFingerprintCalibrationServiceImpl.class);

	private final FingerprintCalibrationRepository calibRepository;
	private final FingerprintRemoveRepository removeRepository;
	private final CloudApiServiceInternal cloudApiServiceInternal;
	/**
	 * The last fetched fingerprint; null makes the next getCloudFingerprint call fetch again.
	 */
	private StoreFingerprint cachedFingerprint;
	/**
	 * Time of the last successful fetch, in milliseconds since the epoch.
	 */
	private long cachedFingerprintTimestamp;

	@Autowired
	public PricerLabelFingerprintCalibrationServiceImpl(FingerprintRemoveRepository removeRepository, CloudApiServiceInternal cloudApiServiceInternal, FingerprintCalibrationRepository calibRepository) {
		this.removeRepository = removeRepository;
		this.cloudApiServiceInternal = cloudApiServiceInternal;
		this.calibRepository = calibRepository;
	}

	@Override
	@Transactional(readOnly = false)
	public void removeAffectedBarcodes(FingerprintBarcodes barcodes) {
		// Added barcodes leave the calibration table and removed barcodes leave the remove table;
		// barcodes not in the snapshot stay.
		barcodes.getAdded().forEach(b -> calibRepository.delete(new FingerprintCalibration(b)));
		barcodes.getRemoved().forEach(b -> removeRepository.delete(new FingerprintRemove(b)));
	}

	@Override
	@Transactional(readOnly = true)
	public FingerprintBarcodes getAffectedBarcodes() {

		List<ValidESLBarcode> added = StreamSupport.stream(calibRepository.findAll().spliterator(), false).map(FingerprintCalibration::getBarcode).collect(Collectors.toList());
		List<ValidESLBarcode> removed = StreamSupport.stream(removeRepository.findAll().spliterator(), false).map(FingerprintRemove::getBarcode).collect(Collectors.toList());

		return new FingerprintBarcodes(added, removed);
	}

	@Override
	public  @Transactional(readOnly = true)  synchronized List<ValidESLBarcode> getAllAdded() {

		List<ValidESLBarcode> barcodes = StreamSupport.stream(calibRepository.findAll().spliterator(), false).map(FingerprintCalibration::getBarcode).collect(Collectors.toList());

		return barcodes;
	}

	@Override
	public  @Transactional(readOnly = true)  synchronized List<ValidESLBarcode> getAllRemoved() {
		List<ValidESLBarcode> barcodes = StreamSupport.stream(removeRepository.findAll().spliterator(), false).map(FingerprintRemove::getBarcode).collect(Collectors.toList());

		return barcodes;
	}

	@Override
	@Transactional(readOnly = false)
	public  synchronized void add(ValidESLBarcode barcode) {
		calibRepository.save(new FingerprintCalibration(barcode));
	}

	@Override
	@Transactional(readOnly = false)
	public  synchronized void remove(ValidESLBarcode barcode) {
		calibRepository.delete(new FingerprintCalibration(barcode));
		// After this, the barcode shows up in getAllRemoved and no longer in getAllAdded.
		removeRepository.save(new FingerprintRemove(barcode));
	}

	@Override
	@Transactional(readOnly = false)
	public synchronized void removeAdded(List<ValidESLBarcode> barcodes) {
		// Clears only the calibration table and leaves the remove table untouched.
		barcodes.forEach(b -> calibRepository.delete(new FingerprintCalibration(b)));
	}

	@Override
	public synchronized StoreFingerprint getCloudFingerprint() {
		// cached fingerprint is refreshed after 15 minutes
		if (cachedFingerprint == null || cachedFingerprintTimestamp + (15 * 60 * 1000) < System.currentTimeMillis()) {

			Optional<StoreFingerprint> fingerprint = cloudApiServiceInternal.getFingerprintState();
			if (!fingerprint.isPresent()) {
				// A failed fetch returns an empty fingerprint and leaves the cache and timestamp
				// as they were, so the next call tries again.
				return new StoreFingerprint(new ArrayList<>(), new ArrayList<>());
			}
			cachedFingerprint = fingerprint.get();
			cachedFingerprintTimestamp = System.currentTimeMillis();
		}
		return cachedFingerprint;
	}

	@Override
	public synchronized void invalidateCloudFingerprint() {
		// The null alone forces a refetch; the timestamp is reset as well.
		cachedFingerprint = null;
		cachedFingerprintTimestamp = 0;
	}
}
