/*
 * Turns a snooze request for a time period into scheduled SnoozeTasks that broadcast snooze frames
 * to all enabled subcells. Periods of 480 or more use 480-length snoozes; shorter periods use
 * 30-length snoozes. Repeated tasks are spaced one snooze length minus the configured overlap
 * apart, so consecutive snoozes overlap. A final task is placed so that its snooze ends at the end
 * of the period. Each run of a SnoozeTask calls back getTransmissionRequest to build a broadcast
 * request with a single frame.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;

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
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.pricerlabel.scheduler.Scheduler;

public class SnoozeCommand extends NonDisplayCommand {

	/**
	 * These lengths are in the same unit as the requested time period; both are multiplied by 1000
	 * when passed to the scheduler.
	 */
	private static final short SNOOZELONG = 480;
	private static final short SNOOZE = 30;

	public SnoozeCommand(BroadcastPricerLabel broadcastPricerLabel, CommonServices commonServices) {
		super(broadcastPricerLabel, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plResponse) {
		return CommandState.DONE_PROCESS_NEXT;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) {
		long timePeriod = plRequest.getCommandValueAndClear(PLRequestTypeDataTime.class, 0L);
		int noOfSnoozeFrames;
		short snoozeTimeLength;
		SnoozeTask snoozeTask;
		SnoozeTask lastSnoozeTask;

		// As an example, take a period of 1000 with an overlap of 10. This picks the long snooze
		// and needs 3 frames. The repeating task is scheduled at delay 0 with spacing 470000 and
		// count 2, and the last task is scheduled at delay 520000.
		if (timePeriod >= SNOOZELONG) {
			snoozeTimeLength = SNOOZELONG;
			noOfSnoozeFrames = numberOfSnoozeLongFrames(timePeriod);
			snoozeTask = new SnoozeTask(SNOOZELONG, this, commonServices.getSubcellService());
			lastSnoozeTask = new SnoozeTask(SNOOZELONG, this, commonServices.getSubcellService());
		} else {
			snoozeTimeLength = SNOOZE;
			noOfSnoozeFrames = numberOfSnoozeFrames(timePeriod);
			snoozeTask = new SnoozeTask(SNOOZE, this, commonServices.getSubcellService());
			lastSnoozeTask = new SnoozeTask(SNOOZE, this, commonServices.getSubcellService());
		}

		// The overlap is read from ConfigInfo and shortens the spacing between repeats.
		int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();

		// When one frame is enough, only the last task is scheduled. Math.max keeps its delay at 0
		// for periods shorter than the snooze, for example a period of 10 with the 30-length
		// snooze.
		if (noOfSnoozeFrames > 1) {
			Scheduler.getSingleton().schedule(snoozeTask, 0L,
					(snoozeTimeLength - overlapTime) * 1000, noOfSnoozeFrames - 1);
		}

		/*
		 * The last Snooze is scheduled at total time - snooze length,
		 * without overlap time, and at once for a period within one snooze.
		 */
		Scheduler.getSingleton().schedule(lastSnoozeTask, Math.max(0L, timePeriod - snoozeTimeLength) * 1000L,
				(snoozeTimeLength - overlapTime) * 1000, 1);

		// Nothing is sent directly here; all transmissions come from the scheduled tasks.
		return CommandState.DONE_PROCESS_NEXT;
	}

	/* package */ PLFTRequest getTransmissionRequest(short snoozeTime, Subcell subcell, PLRequest plRequest) {
		// Called by SnoozeTask; builds the request with no ViewInfo and a minimum transmit
		// interval of 0.
		return generatePLFTRequest(snoozeTime, plRequest, null, subcell, 0);
	}

	private PLFTRequest generatePLFTRequest(short snoozeTimePeriod, PLRequest plRequest, ViewInfo viewInfo,
			Subcell subcell, int minimumTransmitInterval) {
		PLFTRequest plftRequest = new PLFTRequest(plRequest, viewInfo, subcell, minimumTransmitInterval);

		plftRequest.setData(new PLFTRequestDataBroadcast(plftRequest));

		// The snooze frame takes fixed values for its first two arguments and carries the chosen
		// snooze length.
		Frame frame = new Frame(PLFrameSpecification.createSnoozeFrame((byte) 4, 0, snoozeTimePeriod));
		frame.setPlftRequest(plftRequest);

		// One chain containing one frame is stored on the request data obtained from the factory.
		FrameChainList frameChainList = new FrameChainList();
		ArrayList<Frame> frameChain = new ArrayList<>();
		frameChain.add(frame);
		frameChainList.add(frameChain);

		((PLFTRequestDataD1) (PLFTRequestDataFactory.getPLFTRequestData(plftRequest)))
				.setFrameChainList(frameChainList);

		return plftRequest;
	}

	/**
	 * The first frame covers one SNOOZE, and each further frame adds SNOOZE minus the overlap. For
	 * example, a period of 100 with an overlap of 5 leaves 70, and 70/25 = 2.8 rounds up to 3,
	 * giving 4 frames. Float division makes the ceiling round up partial intervals.
	 */
	private int numberOfSnoozeFrames(long period) {
		if (period <= SNOOZE) {
			return 1;
		}
		period = period - SNOOZE;
		int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
		int noOfSnoozeFrames = (int) Math.ceil(period / (SNOOZE - (float) overlapTime));
		return noOfSnoozeFrames + 1;
	}

	/**
	 * Same calculation with SNOOZELONG. For example, a period of 2000 with an overlap of 0 leaves
	 * 1520, and 1520/480 = 3.17 rounds up to 4, giving 5 frames.
	 */
	private int numberOfSnoozeLongFrames(long period) {
		if (period <= SNOOZELONG) {
			return 1;
		}
		period = period - SNOOZELONG;
		int overlapTime = PricerApplicationContextHolder.getBean(ConfigInfo.class).getOVERLAP_TIME();
		int noOfSnoozeFrames = (int) Math.ceil(period / (SNOOZELONG - (float) overlapTime));
		return noOfSnoozeFrames + 1;
	}

}
