/*
 * Builds a status poll for a basestation. It always starts with a status command, and the heavy
 * variant adds the software id and, when transceivers are assigned, a series of per-transceiver
 * queries. A transceiver status query closes the list whenever transceivers exist. On completion
 * the listener stops, queues a transceiver firmware upgrade, or releases the basestation and marks
 * it IRREADY.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.jpa.entity.infra.Basestation;

public class BSStatusCommandChain extends BSCommandChain {

	public BSStatusCommandChain( Basestation basestation , boolean isHeavy) {
		super(basestation, new CommandChainListener() {
			// if bs status ind is ok,
			// upgrade the TRX firmware if needed, otherwise release the bs
			public void chainDone() {
				// Stops only when both hold: not all transceivers are in application mode and a
				// reboot is needed. Either condition alone falls through.
				if(!basestation.getIRTransmissionEngine().allTRXinAppMode() && basestation.getIRTransmissionEngine().rebootNeeded()) {
					return;
				}
				if (basestation.getIRTransmissionEngine().isTrx50NeedUpgrade()) {
					basestation.getIRTransmissionEngine().addBSCommand(new UpgradeTRXFirmwareChain(basestation));
				} else {
					basestation.getIRTransmissionEngine().releaseBS();
					basestation.getStateListener().update(BasestationState.IRREADY);
				}
			}
	    });
		List<BSCommand> commands = new ArrayList<>();
		// Computed once here, so transceivers assigned later don't change this chain's commands.
		boolean isHasTrx = !basestation.getIRTransmissionEngine().getAssignedTransceivers().isEmpty() ;
		commands.add(new IRBsStatusCmd(basestation));
		if(isHeavy) {
			commands.add(new IRBsSwIdCmd(basestation));
			if(isHasTrx) {
				commands.add(new IRBsTrxSwIdCmd(basestation));
				commands.add(new IRBsTrxHwStatus(basestation));

				//XS cable
				commands.add(new IRBsTrxCableDelayCmd(basestation));
				//led
				commands.add(new IRBsTrxLedChainCmd(basestation));
				//threshold multiplier
				commands.add(new IRBsTrxThresholdMultiplierCmd(basestation));
				//transceiver type
				commands.add(new IRBsTrxType(basestation));
				//threshold
				commands.add(new IRBsTrxThresholdCmd(basestation));
				//IQ offset
				commands.add(new IRBsIQOffsetCmd(basestation));
			}

		}
		if(isHasTrx) {
			// get trx statuses
			commands.add(new IRBsTrxStatusCmd(basestation));
		}
		
		setCommands(commands);
	}

	@Override
	public boolean hasMoreFrames() {
		// Reports no more frames while the basestation is under application state. Through
		// BSCommandChain.setResponse, this also lets the listener fire.
		if(bs.getState().isUnderApplicationState())
			return false;

		return super.hasMoreFrames();
	}
	

	public String getChainName() {
		return "BSStatusCommandChain";
	}
}
