/*
 * Covers a requested time period with repeated broadcasts that show one register view on the
 * labels of all enabled subcells. processRequest reads the period and the register and rejects
 * register 0xFF. It then picks a display length per frame: 480 for periods of at least 480, else
 * 30. It counts the overlapping frames needed and schedules ShowViewTask runs, which call
 * getTransmissionRequest to build one scroll frame per subcell. Responses are ignored.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.ConfigInfo;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.pricerlabel.scheduler.Scheduler;

public class ShowViewCommand extends NonDisplayCommand {

    private final static Logger log = LogManager.getLogger(ShowViewCommand.class);
    /**
     * Display length used when the requested period is 480 or more; it is in the same unit as
     * SHOW.
     */
    private final static short SHOWVIEWLONG = (short) 480;
    private final static short SHOW = (short) 30; // shows 30 seconds

    public ShowViewCommand(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    /**
     * Reply from broadcasted request is ignored.
     */
    @Override
    public CommandState processResponse(PLFTResponse plResponse) {

        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Schedules repeated show view broadcasts of the requested register covering
     * the requested time period.
     */
    @Override
    public CommandState processRequest(PLRequest plRequest) {
        long timePeriod = plRequest.getCommandValueAndClear(PLRequestTypeDataTime.class, 0L);
        // The register defaults to 0 when absent. Only 0xFF is refused, and it is refused before
        // anything is scheduled.
        byte infoViewId = plRequest.getCommandValueAndClear(PLRequestTypeDataRegister.class, (byte) 0x0);
        if (infoViewId == (byte) 0xFF) {
            ShowViewCommand.log.warn("L65323 : Internal error: Register not set for show view job.");
            throw new PricerRuntimeException("Internal error: Register not set for show view job.");
        }
        short showViewTimeLength;
        int noOfShowViewFrames;
        ShowViewTask showViewTask, lastShowViewTask;
        // Both task objects get the same length and register, one for the repeating run and one
        // for the final run.
        if (timePeriod >= SHOWVIEWLONG) {
            showViewTimeLength = SHOWVIEWLONG;
            noOfShowViewFrames = numberOfShowViewLongFrames(timePeriod);
            showViewTask = new ShowViewTask(SHOWVIEWLONG, this, infoViewId, commonServices.getSubcellService());
            lastShowViewTask = new ShowViewTask(SHOWVIEWLONG, this, infoViewId, commonServices.getSubcellService());
        } else {
            showViewTimeLength = SHOW;
            noOfShowViewFrames = numberOfShowViewFrames(timePeriod);
            showViewTask = new ShowViewTask(SHOW, this, infoViewId, commonServices.getSubcellService());
            lastShowViewTask = new ShowViewTask(SHOW, this, infoViewId, commonServices.getSubcellService());
        }

        // Example: overlap 5, period 1000. This gives 3 frames. The repeating task runs twice, at
        // 0 and 475 seconds, and the last starts at 520 seconds, ending at 1000. For a period of
        // 20 there is 1 frame, so there is no repeating run, and max(0, 20 - 30) sets the last
        // start to 0.
        int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
        if (noOfShowViewFrames > 1) {
            Scheduler.getSingleton().schedule(showViewTask, 0, ((showViewTimeLength - overlapTime) * 1000), noOfShowViewFrames - 1);
        }
        //to send the last frame
        Scheduler.getSingleton().schedule(lastShowViewTask, Math.max(0L, timePeriod - showViewTimeLength) * 1000, ((showViewTimeLength - overlapTime) * 1000), 1);
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Called by ShowViewTask to build the show view broadcast request for a subcell.
     */
    PLFTRequest getTransmissionRequest(short showViewTime, Subcell subcell, byte register, int keyCode, PLRequest request) {
        // Uses no view info and a minimum transmit interval of 0.
        return generatePLFTRequest(showViewTime, register, keyCode, request, null, subcell, 0);
    }

    /**
     * Unlike show info, the frame carries the caller's key code and the register, built by
     * createScroll1ntFrame. It is stored as the only chain on the request data that the factory
     * returns, cast to PLFTRequestDataD1.
     */
    private PLFTRequest generatePLFTRequest(short showViewTimePeriod, byte register, int keyCode, PLRequest request, ViewInfo viewInfo, Subcell subcell, int minimumTransmitInterval) {
        final PLFTRequest plftRequest = new PLFTRequest(request, viewInfo, subcell, minimumTransmitInterval );
        plftRequest.setData(new PLFTRequestDataBroadcast(plftRequest));
        final Frame frame = new Frame(PLFrameSpecification.createScroll1ntFrame((byte) 4, keyCode,  register, showViewTimePeriod));
        frame.setPlftRequest(plftRequest);
        final FrameChainList frameset = new FrameChainList();
        final List<Frame> frameChain = new ArrayList<Frame>();
        frameChain.add(frame);
        frameset.add(frameChain);
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);
        return plftRequest;
    }

    /**
     * One frame covers the first SHOW seconds, and each further frame adds SHOW minus overlap.
     * Example: overlap 5, period 45 gives ceil(15 / 25) = 1, plus 1, so 2 frames.
     */
    private int numberOfShowViewFrames(long period) {
        if (period <= SHOW)
            return 1;
        
        period -= SHOW;
        int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
        int noOfShowInfoFrames = (int) (Math.ceil((float) period / (SHOW - overlapTime)));

        return (noOfShowInfoFrames + 1);
    }
    
    /**
     * Same count with 480-second frames. Example: overlap 5, period 960 gives ceil(480 / 475) = 2,
     * plus 1, so 3 frames.
     */
    private int numberOfShowViewLongFrames(long period) {
        if (period <= SHOWVIEWLONG)
            return 1;
        
        period -= SHOWVIEWLONG;
        int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
        int noOfShowViewFrames = (int) (Math.ceil((float) period / (SHOWVIEWLONG - overlapTime)));
        return (noOfShowViewFrames + 1);
    }
}
