/*
 * A scheduled task that, on each run, asks SnoozeCommand for one snooze broadcast per enabled
 * subcell and queues it, ignoring the responses. The snooze length and the command are fixed at
 * construction.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.scheduler.ISchedulableTask;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class SnoozeTask implements ISchedulableTask {

	private static final Logger log = LogManager.getLogger(SnoozeTask.class);
	/**
	 * SnoozeCommand passes either its long or its short snooze length here.
	 */
	private final short snoozeTime;
	private final SnoozeCommand processor;
	private final SubcellServiceInternal subcellService;

	public SnoozeTask(short snoozelong, SnoozeCommand snoozeCommand, SubcellServiceInternal subcellService) {
		this.snoozeTime = snoozelong;
		this.processor = snoozeCommand;
		this.subcellService = subcellService;
	}

	@Override
	public void execute() throws TransmissionRequestAddException {
		log.info("I42361 : SnoozeTask started at :" + new Date());
		
		// The list is fetched on each run, so subcells enabled between runs are included.
		List<Subcell> allSubcells = subcellService.getAllEnabledSubcells();
		for (Subcell subcell : allSubcells) {
			// A fresh SNOOZE request with batch priority is created for each subcell, so each
			// transmission has its own request.
			PLRequest plr = new PLRequest(PLRequestType.SNOOZE, TransmissionPriority.JobsBatch,
					EslDisplayType.SEGMENT);
			plr.setIgnoreResponse(true);
			// Frame building is delegated back to the command that scheduled this task.
			PLFTRequest plftRequest = processor.getTransmissionRequest(snoozeTime, subcell, plr);
			PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class)
					.addForTransmission(plftRequest);
		}
	}

}
