/*
 * Asks a basestation for its hardware id and then its software id. When the chain ends, it queues
 * a firmware upgrade chain on the same transmission engine.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;

public class BSInitStatusCommandChain extends BSCommandChain {

	public BSInitStatusCommandChain(Basestation bs) {
		super(bs, new CommandChainListener() {
			// if bs init and status ind is ok,
			// do a firmware upgrade
			public void chainDone() {
				// Runs from chainDone, which BSCommandChain fires once no frames remain.
				bs.getIRTransmissionEngine().addBSCommand(new UpgradeBSFirmwareChain(bs));
			}
	    });

		List<BSCommand> commands = new ArrayList<>();
		commands.add(new IRBsHwIdCmd(bs));
		commands.add(new IRBsSwIdCmd(bs));
		
		setCommands(commands);
	}
	
	public String getChainName() {
		return "BSInitStatusCommandChain";
	}
}
