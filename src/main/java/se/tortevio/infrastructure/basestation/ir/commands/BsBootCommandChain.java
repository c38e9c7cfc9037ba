/*
 * Boots a basestation: it reads the hardware and software ids, starts it, runs the transceiver
 * boot commands and ends with a status query. It has no listener.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;

public class BsBootCommandChain extends BSCommandChain {

	public BsBootCommandChain( Basestation basestation ) {
		super(basestation );

		List<BSCommand> commands = new ArrayList<>();
		// checking both hwid and swid
		commands.add(new IRBsHwIdCmd(basestation));

		commands.add(new IRBsSwIdCmd(basestation));
		// A null start address and delay 0, so no post-command sleep.
		commands.add(new IRBsBootCmd(basestation, null, 0));
		
		// Only the command list is borrowed. The temporary chain's own listener is not used here.
		commands.addAll(new BsBootTRXCommandChain(basestation, false).getCommands());
		
		commands.add(new IRBsStatusCmd( basestation ));
		
		setCommands(commands);
	}
	
	public String getChainName() {
		return "BsBootCommandChain";
	}
}
