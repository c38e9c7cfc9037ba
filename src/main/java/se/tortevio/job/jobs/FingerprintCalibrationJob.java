/*
 * Queues one IR-position request for each label in the fingerprint service's "added" list, then
 * lets a FingerprintCalibrationJobMonitor finish the run asynchronously. executeJob checks the
 * configuration and reads the affected barcodes and the start time once. It builds the monitor
 * around a notifier for the scheduled job id, then queues requests through the static
 * GenerateIRPosData.generateRequest. If nothing was queued, executeJob starts the IR position
 * download itself. Otherwise it tells the monitor how many done callbacks to expect, and the
 * monitor's allDone starts the same download with the same barcode lists, timestamp and notifier.
 */
package se.tortevio.job.jobs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.jobs.initialtasks.AlwaysAllSubcellsInitialTask;
import se.tortevio.job.scheduler.JobAsyncJobDoneNotifier;
import se.tortevio.job.scheduler.JobSchedulerInternal;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.request.PLRequestTypeFingerprintIrPos;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;

/**
 * Implements subcell calibration per learned fingerprint.
 *
 */
@Component("FingerprintCalibrationJob")
public class FingerprintCalibrationJob extends IRPosJob {
    private static final Logger log = LogManager.getLogger(FingerprintCalibrationJob.class);
    private SubcellServiceInternal subcellService;
    private PLRequestQueue requestQueue;
    private IrCloudPositionService irCloudPositionService;
    private PricerLabelFingerprintCalibrationServiceInternal fingerprintService;
    private DeviceCapabilityReader deviceCapabilityReader;
    private JobSchedulerInternal jobScheduler;
    /**
     * Supplies the loop count that every AlwaysAllSubcellsInitialTask in a run is built with.
     */
    private SystemParameterInternal systemParameter;

    @Autowired
    public FingerprintCalibrationJob(CloudApiServiceInternal cloudApiService, InfrastructureServiceInternal infraService, ServerAlertServiceInternal alertService, SubcellServiceInternal subcellService,
                                     PLRequestQueue requestQueue,
                                     IrCloudPositionService irCloudPositionService,
                                     PricerLabelFingerprintCalibrationServiceInternal fingerprintService,
                                     DeviceCapabilityReader deviceCapabilityReader,
                                     JobSchedulerInternal jobScheduler,
                                     SystemParameterInternal systemParameter) {
        super(cloudApiService, infraService, alertService);
        this.subcellService = subcellService;
        this.requestQueue = requestQueue;
        this.irCloudPositionService = irCloudPositionService;
        this.fingerprintService = fingerprintService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.jobScheduler = jobScheduler;
        this.systemParameter = systemParameter;
    }

    @Override
    public boolean hasDuration() {
        // executeJob never reads durationInMinutes, so this job reports no duration.
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        // Returns null rather than an empty list, because executeJob reads no extra parameters.
        return null;
    }

    /**
     * Generates position requests for all added fingerprints and updates the IR positions once done.
     */
    @Override
    public SchedulableJob.ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMinutes, Map<String, String> extraParameters) {
        // Returns before any timestamp, barcode snapshot or request is created, so a failed check
        // leaves nothing queued.
        if(!isConfigurationValid()) {
            log.warn("L45092 : System is not correctly configured to run FingerprintCalibrationJob");
            return SchedulableJob.ExecuteJobStatus.FAILED;
        }

        // Taken before any request is queued and passed to both completion paths, so the final
        // position update gets the same start time whichever path runs.
        long jobStartedTimestamp = System.currentTimeMillis();
        // Read only once, so the added list used for requests and the added/removed lists used for
        // the position update come from one snapshot.
        PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes affectedBarcodes = this.fingerprintService.getAffectedBarcodes();

        int requestsSent = 0;
        // A new id for each run; the request types, the monitor and the final download all carry
        // it.
        UUID jobId = UUID.randomUUID();

        // Despite its variable name, this notifier is also passed to the download on the
        // zero-request path and held by the monitor for allDone.
        JobAsyncJobDoneNotifier failureNotifier = new JobAsyncJobDoneNotifier(this.jobScheduler, scheduledJobId);
        FingerprintCalibrationJobMonitor jobMonitor = new FingerprintCalibrationJobMonitor(failureNotifier, jobId, this.irCloudPositionService, affectedBarcodes, jobStartedTimestamp);

        log.debug("L45085 : FingerprintCalibrationJob executing for all ESLs in all subcells.");
        requestsSent += generateRequestsForAllAddedFingerprints(jobId, jobMonitor, affectedBarcodes.getAdded());

        // Finish the run if we aren't waiting for any responses. Otherwise, wait for the jobMonitor to do this.
        if(requestsSent == 0) {
            // No labels to calibrate. Still update positions for the removals.
            this.irCloudPositionService.downloadAndUpdateIrPositions(jobId, IrpsRequestType.FINGERPRINT_CALIBRATION, new HashMap<>(), affectedBarcodes.getAdded(), affectedBarcodes.getRemoved(), jobStartedTimestamp, failureNotifier);
        }
        else {
            // Reached only when at least one request was queued. The count is known only after
            // every request is queued, and the monitor uses it to recognise the last done
            // callback.
            jobMonitor.setDoneCallsExpected(requestsSent);
        }

        // Returned on both paths, including the zero-request path, because the download there is
        // also handed the notifier.
        return SchedulableJob.ExecuteJobStatus.RUNNING;
    }

    /**
     * Sums the 0/1 results of GenerateIRPosData.generateRequest, so IRKEY and poster labels are
     * not counted. For example, 5 added barcodes of which one is a poster give 4.
     */
    private int generateRequestsForAllAddedFingerprints(UUID jobId, FingerprintCalibrationJobMonitor jobMonitor, List<ValidESLBarcode> allAddedFingerprints) {
        // Read once before the loop and shared by the initial task built for each label.
        int loops = this.systemParameter.getInt(SystemParameters.FINGERPRINT_CALIBRATION_LOOPS);
        log.debug("L45088 : FingerprintCalibrationJob generating requests for {} labels", allAddedFingerprints.size());
        int reqsSent = 0;
        for(ValidESLBarcode b : allAddedFingerprints) {
            // Each label gets its own initial task and request type, and the request type and the
            // done callback carry the same monitor.
            reqsSent += GenerateIRPosData.generateRequest(this.deviceCapabilityReader, this.requestQueue, b, jobMonitor, new AlwaysAllSubcellsInitialTask(loops, this.subcellService), new PLRequestTypeFingerprintIrPos(jobId, jobMonitor));
        }
        return reqsSent;
    }
}
