/*
 * Callback object that ends a fingerprint calibration run. It keeps the run id, the added/removed
 * barcode snapshot and the start time captured by FingerprintCalibrationJob. When allDone fires,
 * it starts the IR position download with exactly those values and the notifier kept by its
 * superclass. Results for single transmissions are discarded, so only the overall completion has
 * an effect.
 */
package se.tortevio.job.jobs;

import java.util.HashMap;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;
import se.tortevio.util.AsyncJobDoneNotifier;

/**
 * Monitors a FingerprintCalibrationJob for completion. Gets notified when all fingerprints have been sent to all subcells.
 *
 */
public class FingerprintCalibrationJobMonitor extends IrPosJobMonitor {
    private static final Logger log = LogManager.getLogger(FingerprintCalibrationJobMonitor.class);
    private UUID jobId;
    private IrCloudPositionService irCloudPositionService;
    /**
     * The same snapshot the job used to queue requests, so the download covers exactly the labels
     * that were sent.
     */
    private PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes affectedFingerprints;
    private long jobStartedTimestamp;

    public FingerprintCalibrationJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier, UUID jobId,
                                            IrCloudPositionService irCloudPositionService,
                                            PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes affectedFingerprints, long jobStartedTimestamp) {
        super(asyncJobDoneNotifier);
        this.jobId = jobId;
        this.irCloudPositionService = irCloudPositionService;
        this.affectedFingerprints = affectedFingerprints;
        this.jobStartedTimestamp = jobStartedTimestamp;
    }

    @Override
    public void transmissionResult(ValidESLBarcode barcode, Subcell subcell, boolean ack) {
        // Not relevant for this job.
    }

    @Override
    public void allDone() {
        // Matches the zero-request call in FingerprintCalibrationJob.executeJob, including the
        // empty map, so both completion paths update positions the same way.
        this.irCloudPositionService.downloadAndUpdateIrPositions(this.jobId, IrpsRequestType.FINGERPRINT_CALIBRATION, new HashMap<>(), this.affectedFingerprints.getAdded(), this.affectedFingerprints.getRemoved(), this.jobStartedTimestamp, this.asyncJobDoneNotifier);
    }
}
