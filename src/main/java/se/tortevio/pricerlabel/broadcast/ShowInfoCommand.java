/*
 * Covers a requested time period with repeated show-info broadcasts to all enabled subcells.
 * processRequest picks a display length per frame: 480 for periods of at least 480, else 30. It
 * works out how many overlapping frames fill the period and schedules ShowInfoTask runs on the
 * Scheduler. Each run calls back getTransmissionRequest to build one single-frame broadcast per
 * subcell. Responses are ignored.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.List;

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
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.pricerlabel.scheduler.Scheduler;

public class ShowInfoCommand extends NonDisplayCommand {
    
    /**
     * Display length used when the requested period is 480 or more; it is in the same unit as
     * SHOW, which is seconds.
     */
    private final static short SHOWINFOLONG = (short) 480;
    private final static short SHOW = (short) 30; // shows 30 seconds

    public ShowInfoCommand(BroadcastPricerLabel broadcastPricerLabel, CommonServices commonServices) {
        super(broadcastPricerLabel, commonServices);
    }

    /**
     * Reply from broadcasted request is ignored.
     */
    @Override
    public CommandState processResponse(PLFTResponse plResponse) {

        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Schedules repeated show info broadcasts covering the requested time period.
     */
    @Override
    public CommandState processRequest(PLRequest plRequest) {
        // Period in seconds, 0 when absent; the scheduling below multiplies it by 1000.
        long timePeriod = plRequest.getCommandValueAndClear(PLRequestTypeDataTime.class, 0L);
        short showInfoTimeLength;
        int noOfShowInfoFrames;
        ShowInfoTask showInfoTask, lastShowInfoTask;
        // Two task objects with the same settings are made, one for the repeating run and one for
        // the final run, so the two schedules do not share an instance.
        if (timePeriod >= SHOWINFOLONG) {
            showInfoTimeLength = SHOWINFOLONG;
            noOfShowInfoFrames = numberOfShowInfoLongFrames(timePeriod);
            showInfoTask = new ShowInfoTask(SHOWINFOLONG, this, commonServices.getSubcellService());
            lastShowInfoTask = new ShowInfoTask(SHOWINFOLONG, this, commonServices.getSubcellService());
        } else {
            showInfoTimeLength = SHOW;
            noOfShowInfoFrames = numberOfShowInfoFrames(timePeriod);
            showInfoTask = new ShowInfoTask(SHOW, this, commonServices.getSubcellService());
            lastShowInfoTask = new ShowInfoTask(SHOW, this, commonServices.getSubcellService());
        }

        // Consecutive frames start show length minus OVERLAP_TIME apart, so each display overlaps
        // the next. Example: overlap 5, period 100. This gives 4 frames. The repeating task runs 3
        // times, at 0, 25 and 50 seconds, and the last task starts at 70 seconds, so the final
        // display ends at 100.
        int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
        if (noOfShowInfoFrames > 1) {
            Scheduler.getSingleton().schedule(showInfoTask, 0, ((showInfoTimeLength - overlapTime)*1000), noOfShowInfoFrames - 1);
        }
        // to send the last frame
        Scheduler.getSingleton().schedule(lastShowInfoTask, (timePeriod - showInfoTimeLength)*1000, ((showInfoTimeLength - overlapTime)*1000), 1);
        return CommandState.DONE_PROCESS_NEXT;
    }

    /**
     * Called by ShowInfoTask to build the show info broadcast request for a subcell.
     */
    PLFTRequest getTransmissionRequest(short showInfoTime, Subcell subcell, PLRequest request) {
        // Uses no view info and a minimum transmit interval of 0.
        return generatePLFTRequest(showInfoTime, request, null, subcell, 0);
    }

    /**
     * Builds one show-data frame from the system key code and the display length. The frame is
     * linked back to its request and stored as the only chain of the request data that the factory
     * returns, cast to PLFTRequestDataD1.
     */
    private PLFTRequest generatePLFTRequest(short showInfoTimePeriod, PLRequest request, ViewInfo viewInfo, Subcell subcell, int minimumTransmitInterval) {
        byte[] showInfoFrame = PLFrameSpecification.createShowData2Frame((byte) 4,
        		PLDBManager.getSingletonX().getSystemKeyCode(), showInfoTimePeriod);
        final PLFTRequest plftRequest = new PLFTRequest(request, viewInfo, subcell, minimumTransmitInterval);
        final PLFTRequestDataBroadcast data = new PLFTRequestDataBroadcast(plftRequest);
        plftRequest.setData(data);
        final Frame frame = new Frame(showInfoFrame);
        frame.setPlftRequest(plftRequest);
        final FrameChainList frameset = new FrameChainList();
        final List<Frame> frameChain = new ArrayList<Frame>();
        frameChain.add(frame);
        frameset.add(frameChain);
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);
        return plftRequest;
    }

    /**
     * The first frame covers SHOW seconds, and each further frame adds SHOW minus overlap.
     * Example: overlap 5, period 60 gives ceil(30 / 25) = 2, plus 1, so 3 frames.
     */
    private int numberOfShowInfoFrames(long period) {
        if (period <= SHOW)
            return 1;
        
        period -= SHOW;
        int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
        int noOfShowInfoFrames = (int) (Math.ceil((float) period / (SHOW - overlapTime)));
        return (noOfShowInfoFrames + 1);
    }
    
    /**
     * Same count with 480-second frames. Example: overlap 5, period 1000 gives ceil(520 / 475) =
     * 2, plus 1, so 3 frames.
     */
    private int numberOfShowInfoLongFrames(long period) {
        if (period <= SHOWINFOLONG)
            return 1;
        
        period -= SHOWINFOLONG;
        int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
        int noOfShowInfoFrames = (int) (Math.ceil((float) period / (SHOWINFOLONG - overlapTime)));
        return (noOfShowInfoFrames + 1);
    }
}
