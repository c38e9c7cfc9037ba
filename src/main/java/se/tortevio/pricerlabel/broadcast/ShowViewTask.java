/*
 * A scheduled task that, on each run, queues one show-view transmission per enabled subcell. It
 * uses the time and register fixed at construction and delegates frame building to
 * ShowViewCommand.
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
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.scheduler.ISchedulableTask;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class ShowViewTask implements ISchedulableTask {

	private static final Logger log = LogManager.getLogger(ShowViewTask.class);

	/**
	 * Time and register are final, so every run of this task sends the same view settings.
	 */
	private final short showViewTime;
	private final SubcellServiceInternal subcellService;
	private final ShowViewCommand showViewCommand;
	private final byte register;

	public ShowViewTask(short showInfolong, ShowViewCommand showInfoCommand, byte register,
			SubcellServiceInternal subcellService) {
		this.showViewTime = showInfolong;
		this.showViewCommand = showInfoCommand;
		this.register = register;
		this.subcellService = subcellService;
	}

	@Override
	public void execute() throws TransmissionRequestAddException {
		log.info("I42358 : ShowViewTask started at :" + new Date());
		
		// The subcell list is fetched on every run, so the set of subcells can differ between
		// runs.
		List<Subcell> allSubcells = subcellService.getAllEnabledSubcells();

		for (Subcell subcell : allSubcells) {
			// A new PLRequest is created for each subcell, with type SHOWINFO, batch priority and
			// segment display type.
			PLRequest plr = new PLRequest(PLRequestType.SHOWINFO, TransmissionPriority.JobsBatch,
					EslDisplayType.SEGMENT);
			// Responses to these broadcasts are marked to be ignored.
			plr.setIgnoreResponse(true);
			// The system key code is read on each run instead of at construction, so a changed key
			// code is picked up by later runs.
			PLFTRequest plftRequest = showViewCommand.getTransmissionRequest(showViewTime, subcell, register,
					PLDBManager.getSingletonX().getSystemKeyCode(), plr);
			// The transmission service is looked up from the application context for each subcell.
			PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class)
					.addForTransmission(plftRequest);
		}
	}

}
