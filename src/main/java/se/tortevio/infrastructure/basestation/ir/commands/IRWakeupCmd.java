/*
 * Turns a list of wake-up frames into a command chain with one command per frame, in list order.
 * Continuous frames become IRBsContinuousCmd with their physical delay as the duration, and all
 * other frames become IRBsSingleFrameCmd.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.plframetransmission.scheduling.TransmissionConduit;

public class IRWakeupCmd extends BSCommandChain {

	public IRWakeupCmd(Basestation bs, TransmissionConduit conduit, List<Frame> wakeupFrames, CommandChainListener listener) {
		super(bs, listener);
		List<BSCommand> commands = new ArrayList<BSCommand>();
		for (Frame wakeUpFrame : wakeupFrames) {
			if (wakeUpFrame.isContinuous()) {
				// The delay is cast to int, keeping only its low 32 bits.
				commands.add(new IRBsContinuousCmd(bs, wakeUpFrame.getRequestFrameBytes(), (int)wakeUpFrame.getDelayAtPhysical()));
			} else {
				commands.add(new IRBsSingleFrameCmd(bs, wakeUpFrame.getRequestFrameBytes()));
			}
		}
		setCommands(commands);
	}
}
