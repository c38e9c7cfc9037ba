/*
 * Decides what follows a scheduled infrared positioning job once the transmissions have reported
 * back. transmissionResult records each acknowledged subcell per label. allDone then compares
 * those records with the inherited fullSweepInfo flags and sends labels that are unflagged and
 * were never acknowledged for an immediate redo sweep. It then hands the full map to the position
 * service for download and update. The acknowledgement map is shared state, so allDone sees only
 * the results that arrived before it ran.
 */
package se.tortevio.job.jobs;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.cloud.IrCloudPositionService;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.job.scheduler.IrPosJobMonitor;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.util.AsyncJobDoneNotifier;

public class GenerateIrPosDataJobMonitor extends IrPosJobMonitor {
	private static final Logger log = LogManager.getLogger(GenerateIrPosDataJobMonitor.class);
	private UUID jobId;
	private IrCloudPositionService irCloudPositionService;
	private long jobStartedTimestamp;	
	private IrpsRequestType irpsRequestType;
	/**
	 * A label may hold several acknowledged subcells here. Looking up a label with none gives an
	 * empty collection rather than null, which the check in allDone relies on.
	 */
	private final Multimap<ValidESLBarcode, Subcell> ackSubcells = ArrayListMultimap.<ValidESLBarcode, Subcell> create();

	public GenerateIrPosDataJobMonitor(AsyncJobDoneNotifier asyncJobDoneNotifier, UUID jobId,
			IrCloudPositionService irCloudPositionService, long jobStartedTimestamp, IrpsRequestType irpsRequestType) {
		super(asyncJobDoneNotifier);
		this.jobId = jobId;
		this.irCloudPositionService = irCloudPositionService;
		this.jobStartedTimestamp = jobStartedTimestamp;
		this.irpsRequestType = irpsRequestType;
	}

	@Override
	public void allDone() {
		Collection<ValidESLBarcode> regenerateFullSweep = new ArrayList<>();
		
		fullSweepInfo.entrySet().forEach(e-> { 
			Collection<Subcell> subcells = ackSubcells.get(e.getKey());
			// Both conditions must hold. For example, a label flagged false with zero acked
			// subcells is resent, while one flagged false with a single ack is left alone.
			if (!e.getValue().booleanValue() && subcells.isEmpty()) { 
				regenerateFullSweep.add(e.getKey());
			} 
		});
		
		if (!regenerateFullSweep.isEmpty()) {
			// The count is logged before the redo request, so the log shows how many labels were
			// resent in this pass.
			log.debug("A45124 : During a IrPos scheduled job {} ESLs had no ACKs and are sent for a full sweep immediately.", regenerateFullSweep.size());
			irCloudPositionService.regenerateFullAckSweep(regenerateFullSweep, IrpsRequestType.POSITIONING_SWEEP_SERVER_REDO);			
		}
		// This runs whether or not any redo was sent, and it passes the job's notifier on, so the
		// service reports completion.
		irCloudPositionService.downloadAndUpdateIrPositions(jobId, irpsRequestType, fullSweepInfo, new ArrayList<>(), new ArrayList<>(), jobStartedTimestamp, asyncJobDoneNotifier);
	}

	@Override
	public void transmissionResult(ValidESLBarcode barcode, Subcell subcell, boolean ack) {
		if (ack) {
			ackSubcells.put(barcode, subcell);
		}		
	}
	
}
