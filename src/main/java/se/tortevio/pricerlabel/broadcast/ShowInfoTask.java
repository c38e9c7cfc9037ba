/*
 * One scheduled run of a show-info broadcast. On each execute it reads the enabled subcells afresh
 * and builds a new SHOWINFO PLRequest for every subcell, with batch priority, segment display type
 * and responses ignored. ShowInfoCommand builds the frame for that request, and the result is
 * queued with the transmission request service. The display length is fixed when the task is built
 * and reused on every run.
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

public class ShowInfoTask implements ISchedulableTask {
    private static final Logger log = LogManager.getLogger(ShowInfoTask.class);

    /**
     * Passed unchanged to ShowInfoCommand as the length carried in each frame.
     */
    private final short showInfoTime;
    private final SubcellServiceInternal subcellService;
    private final ShowInfoCommand showInfoCommand;

    public ShowInfoTask(short showInfolong, ShowInfoCommand showInfoCommand, SubcellServiceInternal subcellService) {
        this.showInfoTime = showInfolong;
        this.showInfoCommand = showInfoCommand;
        this.subcellService = subcellService;

    }

	@Override
	public void execute() throws TransmissionRequestAddException {
        log.info("I42355 : ShowInfoTask started at :" + new Date());
        List<Subcell> allSubcells = subcellService.getAllEnabledSubcells();
        for (Subcell subcell : allSubcells) {
            // A new PLRequest per subcell, never shared between subcells or runs.
            PLRequest plr = new PLRequest(PLRequestType.SHOWINFO, TransmissionPriority.JobsBatch, EslDisplayType.SEGMENT);
            plr.setIgnoreResponse(true);
            PLFTRequest plftRequest = showInfoCommand.getTransmissionRequest(showInfoTime, subcell, plr);
            // The service is looked up from the application context for each subcell. If an add
            // fails, the exception leaves execute, and later subcells are not queued in that run.
            PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class).addForTransmission(plftRequest);
        }
	}
}
