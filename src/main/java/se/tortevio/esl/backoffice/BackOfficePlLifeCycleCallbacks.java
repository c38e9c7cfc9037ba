/*
 * Callbacks attached to one label update request sent through PL for a back-office command. They
 * count queued, processed and transmitted requests in static counters shared by every instance,
 * and publish each new total to the server status. When an update entry id is set, the first
 * barcode adds a label history row, a later transmission result updates that row, and post-check
 * results are passed to the command and history services. A per-instance semaphore makes the row
 * update wait until the row has been added.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

/**
 * Used from BackOffice stuff to update labels via PL.
 *
 */
public class BackOfficePlLifeCycleCallbacks extends PLLifeCycleCallbacks {

	private static final Logger log = LogManager.getLogger(BackOfficePlLifeCycleCallbacks.class);
	private Long backofficeCommandId;
	/**
	 * If this is set, it will update that entry
	 */
	private Long backofficeUpdateEntryId;
	private ServerStatusServiceInternal serverStatusService;
	/**
	 * These counters are static, so the totals run across all instances until resetCounters sets
	 * them back to zero.
	 */
	private static AtomicLong queuedRequests = new AtomicLong();
	private static AtomicLong processedRequests = new AtomicLong();
	private static AtomicLong transmittedRequests = new AtomicLong();

	private ResultCode lastReportedPostCheckResultCode = null;

	/**
	 * Gets one permit in setBarcode after the history row has been added.
	 * afterTransmissionCallback takes that permit before updating the row, because updateEsl finds
	 * the row by entry id and barcode.
	 */
	private Semaphore eslDbEntry;

	static void resetCounters() {
		queuedRequests.set(0);
		processedRequests.set(0);
		transmittedRequests.set(0);
	}

	public BackOfficePlLifeCycleCallbacks(Long backofficeCommandId, Long backofficeUpdateEntryId, ValidESLBarcode barcode, ServerStatusServiceInternal serverStatusService) {
		this.eslDbEntry = new Semaphore(0);
		this.backofficeCommandId = backofficeCommandId;
		this.backofficeUpdateEntryId = backofficeUpdateEntryId;
		this.serverStatusService = serverStatusService;
		setBarcode(barcode);
	}

	@Override
	public void setBarcode(ValidESLBarcode barcode) {
		// Only the first non-null barcode is taken, so the counter increment and the history row
		// happen once per instance; later calls do nothing.
		if (barcode != null && this.barcode == null) {
			this.barcode = barcode;
			serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_IN_PROGRESS, queuedRequests.incrementAndGet());

			if (backofficeUpdateEntryId != null) {
				BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
				// This may block inside addEsl until the entry's gate in the history service is
				// opened; the permit is released only after it returns.
				backOfficeHistoryService.addEsl(backofficeUpdateEntryId, barcode, ESLState.WAITING_FOR_UPDATE);
				eslDbEntry.release();
			}
		}
	}

	@Override
	protected void afterTransmissionCallback(AfterTransmissionResponse response) {
		if (barcode != null) {
			ESLState state = response.getState();
			if (state != null) {
				if (backofficeUpdateEntryId != null) {

					BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
					try {
						// Blocks until setBarcode has released the permit, so the row exists
						// before updateEsl runs.
						eslDbEntry.acquire();
					} catch (InterruptedException e) {
						log.error("L44689 : Interrupted");
						// Thread.interrupted() clears the flag, and the state update is skipped.
						Thread.interrupted();
						return;
					}
					backOfficeHistoryService.updateEsl(backofficeUpdateEntryId, barcode, state);
				}
			}
		}
	}

	@Override
	protected void transmissionStartedCallback(TransmissionStartedResponse response) {
		if (barcode != null) {
			serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_TRANSMITTED, transmittedRequests.incrementAndGet());
		}
	}

	@Override
	protected void beforeTransmissionCallback(BeforeTransmissionResponse response) {
		if (barcode != null) {
			serverStatusService.setValue(ServerStatusSubsystem.PL, ServerStatusKey.PL_REQUESTS_PROCESSED, processedRequests.incrementAndGet());
		}
	}

	@Override
	protected void postChecksCallback(PostCheckResponse response) {
		if (backofficeUpdateEntryId != null) {
			BackOfficeCommandService backOfficeCommandService = PricerApplicationContextHolder.getBean(BackOfficeCommandService.class);
			ResultCode resultCode = response.getResultCode();

			// After the first report, only a change from a success code to a non-success code is
			// sent to the command service. If the first code sent is SUCCESS, a later code whose
			// isSuccess() is false replaces it and is sent, but a later success after that is not.
			// Null and PENDING never replace an earlier code.
			if (resultCode != null && resultCode != ResultCode.PENDING && lastReportedPostCheckResultCode != null) {
				if (lastReportedPostCheckResultCode.isSuccess() && !resultCode.isSuccess()) {
					lastReportedPostCheckResultCode = resultCode;
					backOfficeCommandService.setResultCode(backofficeUpdateEntryId, resultCode);
				} else if (lastReportedPostCheckResultCode == ResultCode.SUCCESS && resultCode != ResultCode.SUCCESS) {
					lastReportedPostCheckResultCode = resultCode;
					backOfficeCommandService.setResultCode(backofficeUpdateEntryId, resultCode);
				}
			} else if (lastReportedPostCheckResultCode == null) {
				// The very first call records and sends whatever code arrives, including null or
				// PENDING.
				lastReportedPostCheckResultCode = resultCode;
				backOfficeCommandService.setResultCode(backofficeUpdateEntryId, resultCode);
			}
			if (!response.isIntermediateResult()) {
				backOfficeCommandService.setProcessed(backofficeUpdateEntryId);
			}
			BackOfficeHistoryService backOfficeHistoryService = PricerApplicationContextHolder.getBean(BackOfficeHistoryService.class);
			// Unlike the command service, the history row receives every code as it arrives.
			backOfficeHistoryService.setResultCode(backofficeUpdateEntryId, resultCode);
			if (response instanceof AbstractBackOfficeCommandService.BackOfficePostCheckPostCommitResponse
					&& ((AbstractBackOfficeCommandService.BackOfficePostCheckPostCommitResponse) response).isPriceChange()) {
				backOfficeHistoryService.setPriceChange(backofficeUpdateEntryId);
			}

		}
	}

	@Override
	protected void postCheckPostCommitCallback(PostCheckPostCommitResponse response) {
		PricerApplicationContextHolder.getBean(BackOfficeResultService.class).processResponses();
	}

	public Long getBackofficeCommandId() {
		return backofficeCommandId;
	}

	public Long getBackofficeUpdateEntryId() {
		return backofficeUpdateEntryId;
	}

}
