/*
 * Submits the labels touched by a positioning job to a cloud service, then polls on a scheduler
 * for the computed positions and writes them back as ESL properties. downloadAndUpdateIrPositions
 * reads the job's affected barcodes, builds one request entry per barcode, and submits them. When
 * the submission is accepted it schedules the first IrPosDownloader. Each downloader either stores
 * the positions, schedules a successor with a longer delay while the result is pending, or reports
 * failure. The caller's AsyncJobDoneNotifier is handed from attempt to attempt until an outcome is
 * reported. Labels the cloud asks to measure again start new IR generation requests whose outcome
 * goes to a no-op notifier.
 */
package se.tortevio.esl.cloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.common.models.irps_1_0.CalculationResponse;
import se.tortevio.common.models.irps_1_0.LabelMeasurementRequest;
import se.tortevio.common.models.irps_1_0.LabelPosition;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.cloud.entity.IrpsRequestLabelData;
import se.tortevio.esl.cloud.entity.IrpsRequestToken;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.job.jobs.GenerateIRPosData;
import se.tortevio.job.jobs.GenerateIrPosDataJobMonitor;
import se.tortevio.job.jobs.initialtasks.SpecifiedSubcellsInitialTask;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.request.PLRequestTypeGenerateIrPos;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal.FingerprintBarcodes;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.util.AsyncJobDoneNotifier;
import se.tortevio.util.AsyncJobDoneNotifier.DoneState;

@Service
public class IrCloudPositionServiceImpl implements IrCloudPositionService {

	private static final Logger log = LogManager.getLogger(IrCloudPositionServiceImpl.class);
	
	/**
	 * Attempt n is scheduled n × 15 seconds after the previous attempt runs, so attempt 0 starts
	 * at once, attempt 1 waits 15 s and attempt 4 waits 60 s.
	 */
	private final int ATTEMPT_OFFSET_IN_SECONDS = 15;
	/**
	 * Attempts are numbered from 0, so up to 51 downloads run. Attempt 50 still pending is
	 * reported as FAIL, after roughly 15 × (1 + 2 + … + 50) = 19125 seconds of scheduled delay.
	 */
	private final int MAX_DOWNLOAD_ATTEMPTS = 50;
					
	private final TaskScheduler taskScheduler;
	private final IrPosBaseDataService irPosBaseDataService;
	private final CloudApiServiceInternal cloudApiService;
	private final BackOfficeServiceInternal backOfficeService;
	private final PricerLabelFingerprintCalibrationServiceInternal fingerprintService;
	private final SubcellServiceInternal subcellService;
	private final PLRequestQueue requestQueue;
	private final DeviceCapabilityReader deviceCapabilityReader;

	
	@Autowired
	public IrCloudPositionServiceImpl(
			TaskScheduler taskScheduler,
			IrPosBaseDataService irPosBaseDataService,
			CloudApiServiceInternal cloudApiService,
			BackOfficeServiceInternal backOfficeService,
			PricerLabelFingerprintCalibrationServiceInternal fingerprintService,
			SubcellServiceInternal subcellService,
			PLRequestQueue requestQueue,
			DeviceCapabilityReader deviceCapabilityReader) {
		this.taskScheduler = taskScheduler;
		this.irPosBaseDataService = irPosBaseDataService;
		this.cloudApiService = cloudApiService;
		this.backOfficeService = backOfficeService;
		this.fingerprintService = fingerprintService;
		this.subcellService = subcellService;
		this.requestQueue = requestQueue;
		this.deviceCapabilityReader = deviceCapabilityReader;
	}
	
	/**
	 * Runs asynchronously on its own thread. An empty job with no removed fingerprints finishes as
	 * OK without contacting the cloud. The cloud status then decides whether the notifier is told
	 * at once or later by the scheduled downloader. fullSweepInfo, allAddedFingerprints and
	 * allRemovedFingerprints must be non-null, since each is read without a check.
	 */
	@Override
	@Async
	public void downloadAndUpdateIrPositions(UUID jobId, IrpsRequestType irpsRequestType, Map<ValidESLBarcode, Boolean> fullSweepInfo, List<ValidESLBarcode> allAddedFingerprints, List<ValidESLBarcode> allRemovedFingerprints, Long jobStartedTimestamp, AsyncJobDoneNotifier notifier) {
		log.info("L45030 : Gathering IR pos base data for job ID: {}", jobId);

		// Only barcodes recorded for this job id are sent; a barcode passed in the other arguments
		// but absent here gets no request entry.
		Set<ValidESLBarcode> barcodes = irPosBaseDataService.getBarcodesAffectedByJob(jobId.toString());
		if (irpsRequestType == IrpsRequestType.FINGERPRINT_CALIBRATION) {
			// For a calibration, added fingerprints missing from the affected set received no
			// acknowledgement. They are only logged here; they still reach removeAdded or
			// removeAffectedBarcodes further down, which receive the full added list.
			Set<ValidESLBarcode> noResponse = new HashSet<ValidESLBarcode>(allAddedFingerprints);
			noResponse.removeAll(barcodes);
			noResponse.forEach(b -> {
					log.warn("L45138 : {} had no Acks during Product Positioing Calibration. Not sent to Cloud and removed.", b);
			});
		}
		
		Collection<IrpsRequestLabelData> labelData = barcodes.stream().
				map(s -> {
			// A barcode without an entry defaults to a full sweep. For example, a map holding only
			// {A=false} yields false for A and true for every other barcode. The fourth argument
			// flags calibration jobs.
			Boolean fullSweep = fullSweepInfo.get(s);
			return new IrpsRequestLabelData(s, jobId.toString(), fullSweep != null ? fullSweep : true, irpsRequestType == IrpsRequestType.FINGERPRINT_CALIBRATION, false);
		}).collect(Collectors.toList());
		
		// Both sets must be empty to skip the cloud. A job that only removed fingerprints still
		// submits, so the removals reach the cloud.
		if (barcodes.isEmpty() && allRemovedFingerprints.isEmpty()) {
			log.debug("L45140 : Fingerprint job, no esls to transmit to cloud.");
			fingerprintService.removeAdded(allAddedFingerprints);
			notifier.done(DoneState.OK);
			return;
		}

		try {
			
			log.info("L44973 : Submitting IR position request");
			// Removed fingerprints and the job start time travel with the label data in a single
			// submission.
			SubmitIrPositionResponse token = cloudApiService.submitIrPositionRequest(labelData, irpsRequestType, allRemovedFingerprints, jobStartedTimestamp);
			switch (token.getStatus()) {
				case Failure :
					log.warn("L44976 : IR position request failed.");
					notifier.done(DoneState.FAIL);
					break;
				case NoTransmissionNeccessary :
					log.info("L45143 : No cloud transmission was performed.");
					fingerprintService.removeAdded(allAddedFingerprints);
					notifier.done(DoneState.OK);
					break;
				case OK :
					// The fingerprint bookkeeping is updated before polling begins. Attempt 0 is
					// scheduled with a zero offset, so the first download runs as soon as the
					// scheduler picks it up.
					fingerprintService.removeAffectedBarcodes(new FingerprintBarcodes(allAddedFingerprints, allRemovedFingerprints));
					log.info("L44974 : IR position request submitted. Request token = " + token.getToken());
					scheduleNewDownloadAttempt(token.getToken(), 0, notifier);
					break;
				default :
					log.warn("L45142 : Internal error");
					notifier.done(DoneState.FAIL);
					break;
			}
		} catch (PricerCloudCommunicationException e) {
			// A communication failure ends the job as FAIL. Execution still falls through to the
			// deletion of the job's base data below.
			log.warn("L45108 : IR position request failed.");
			notifier.done(DoneState.FAIL);
		}

		// Data must be deleted
		irPosBaseDataService.deleteByJobId(jobId.toString());
	}
	
	/**
	 * Each barcode gets a LabelMeasurementRequest with a null subcell list, which makes the sweep
	 * transmit in every known subcell.
	 */
	@Override
	public void regenerateFullAckSweep(Collection<ValidESLBarcode> barcodes, IrpsRequestType irpsRequestType) {
		regenerateFullAckSweepIrps(barcodes.stream().map(b -> new LabelMeasurementRequest(b.getBarcode(), null)).collect(Collectors.toList()), irpsRequestType);
	}	
	
	// No-op notifier for redo sweeps that do not belong to a real job
	private static class RedoAsyncJobDoneNotifier implements AsyncJobDoneNotifier {
		@Override
		public void done(DoneState state) {}
	}
	
	/**
	 * Starts IR position generation outside any real job. One job monitor, tied to this service
	 * and the given request type, collects every request. The expected count is set only after all
	 * requests are queued.
	 */
	private void regenerateFullAckSweepIrps(Collection<LabelMeasurementRequest> barcodes, IrpsRequestType irpsRequestType) {
		
		long jobStartedTimestamp = System.currentTimeMillis();
		UUID jobId = UUID.randomUUID(); // No real job is running, so a new UUID identifies the transmission in messages.
		GenerateIrPosDataJobMonitor jobMonitor = new GenerateIrPosDataJobMonitor(new RedoAsyncJobDoneNotifier(), jobId, this, jobStartedTimestamp, irpsRequestType);

		log.debug("L45115 : GenerateIRPosData executing for all ESLs in all subcells.");
		int requestsSent = barcodes.stream().mapToInt(data -> {
			ValidESLBarcode barcode = ValidESLBarcode.createFromSafeSource(data.getBarcode());
			List<Subcell> transmissionSubcells = new ArrayList<Subcell>();
			// The full subcell list is fetched for each barcode but used only when the request
			// names no subcells.
			List<Subcell> allSubcells = subcellService.getAllSubcells();
			// A null or empty list means all subcells. If every named id is unknown, the list
			// stays empty and the request is still generated with no subcells.
			if (data.getRedoInSubcells() != null && !data.getRedoInSubcells().isEmpty()) {
				for (String id : data.getRedoInSubcells()) {
					try {
						transmissionSubcells.add(subcellService.getSubcell(id));
					} catch (NoSubcellFoundException e) {
						// Unknown subcell ids are skipped
						log.info("L45114 : Unknown subcell, ignoring: {}.", id);
					}
				}
			} else {
				transmissionSubcells.addAll(allSubcells);
			}

			// generateRequest returns how many requests it queued for this barcode; the stream
			// sums these counts across all barcodes.
			return GenerateIRPosData.generateRequest(
					deviceCapabilityReader,
					requestQueue,
					barcode,
					jobMonitor,
					new SpecifiedSubcellsInitialTask(subcellService, transmissionSubcells),
					new PLRequestTypeGenerateIrPos(jobId, jobMonitor, barcode));
		}).sum();
		// With three barcodes queuing one request each, the monitor waits for three done calls.
		jobMonitor.setDoneCallsExpected(requestsSent);
		
		
	}
		
	/**
	 * The delay is measured from the moment of scheduling, not from the first attempt. Attempt 3
	 * therefore starts 45 seconds after attempt 2 finished running.
	 */
	private void scheduleNewDownloadAttempt(IrpsRequestToken requestToken, int downloadAttempt, AsyncJobDoneNotifier notifier) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (downloadAttempt * ATTEMPT_OFFSET_IN_SECONDS));
        taskScheduler.schedule(new IrPosDownloader(requestToken, downloadAttempt, notifier), calendar.getTime());
	}
	
	/**
	 * Inner class, so it shares the service's scheduler, cloud client and back-office service.
	 * Each attempt is a new instance; a pending result creates the next one with the attempt
	 * number plus one.
	 */
	public class IrPosDownloader implements Runnable {

		private int downloadAttempt;
		private final IrpsRequestToken requestToken;
		private final AsyncJobDoneNotifier notifier;
		
		public IrPosDownloader(IrpsRequestToken requestToken, int downloadAttempt, AsyncJobDoneNotifier notifier) {
			this.requestToken = requestToken;
			this.downloadAttempt = downloadAttempt;
			this.notifier = notifier;
		}
		
		@Override
		public void run() {
			try {
			    log.info("L44971 : Downloading IR positions for request token = " + requestToken + " (download attempt #" + downloadAttempt + ")");
			    Optional<CalculationResponse> optResponse = cloudApiService.downloadIrPositionResponse(requestToken);
			    // An empty Optional is treated as a final failure and is not retried.
			    if (!optResponse.isPresent()) {
		            log.error("L45029 : IrPosDownloader failed with null response");
		            notifier.done(DoneState.FAIL);
			    	return;
			    }
			    CalculationResponse response = optResponse.get();
			    switch (response.getStatus()) {
			        case COMPLETED :
			            log.info("L44972 : IR positions successfully downloaded");
			            List<ESL> esls = new ArrayList<>();
			            for (LabelPosition labelPos : response.getLabelPositions()) {
			                // Labels without a position are skipped and get no property update. X
			                // and Y are converted to doubles; the floor is passed unchanged.
			                if (labelPos.getPosition() != null) {
				                Position position = new Position(labelPos.getPosition().getX().doubleValue(),
			                                                 	 labelPos.getPosition().getY().doubleValue(),
			                                                 	 labelPos.getPosition().getFloor());
			                    		ESL esl = new ESL();
			                           esl.setBarcode(labelPos.getBarcode());
			                           // Each ESL carries only the IR geo-location property,
			                           // stored in the converted position format. The list is
			                           // copied into an ArrayList so that it can be modified.
			                           esl.setEslProperties(new ArrayList<>(Collections.singletonList(new PropertyValue(
			                                   new PropertyId(SystemDefinedItemProperty.GEO_LOCATION_IR.getName(),
			                                           SystemDefinedItemProperty.GEO_LOCATION_IR.getDefaultNumber()),
			                                   	ConversionUtil.convertPosition(position)))));
			                           esls.add(esl);
			                }
			            }

			            // Redo sweeps are started before the back-office update. They report to
			            // their own no-op notifier, so they neither delay nor change this job's
			            // result.
			            List<LabelMeasurementRequest> redoEsls = response.getRedoIrMeasurmement();
			            if (redoEsls != null && !redoEsls.isEmpty()) {
					log.debug("A45125 : IrPS response from a IrPos scheduled job sends {} ESLs for a full sweep.", redoEsls.size());
			            	regenerateFullAckSweepIrps(redoEsls, IrpsRequestType.POSITIONING_SWEEP_CLOUD_REDO);
			            }
			            
			            // OK is reported only after all collected positions have been written.
			            backOfficeService.updateEslProperties(esls);
			            notifier.done(DoneState.OK);
			            break;
			        case PENDING :
			            // The check uses the current attempt, so attempt 49 schedules attempt 50,
			            // and attempt 50 fails.
			            if (downloadAttempt < MAX_DOWNLOAD_ATTEMPTS) {
			                scheduleNewDownloadAttempt(requestToken, downloadAttempt + 1, notifier);
			            }
			            else {
			                log.warn("L44970 : IrPosDownloader failed - Max download attempts reached");
			                notifier.done(DoneState.FAIL);
			            }
			            break;
			        case FAILED :
			            log.warn("L44977 : IrPosDownloader failed");
			            notifier.done(DoneState.FAIL);
			            break;
			    } 
			} catch (PricerCloudCommunicationException | IOException | InvalidBarcodeException
		            | UnknownDeviceTypeException e) {
		        // Failures from the download, barcode validation or device type lookup during redo
		        // sweeps all end the job as FAIL. The finally block still runs afterwards.
		        log.error("L44961 : IrPosDownloader failed", e);
            notifier.done(DoneState.FAIL);
			} finally {
				// Always invalidate the cloud fingerprint when a download attempt ends
				fingerprintService.invalidateCloudFingerprint();
			}
		}
	
	}	
	
}
