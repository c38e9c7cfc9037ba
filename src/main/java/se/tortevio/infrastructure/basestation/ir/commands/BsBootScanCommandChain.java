/*
 * Runs a single transceiver scan and then chains on. A mini basestation continues with the
 * transceiver boot chain set to check transceivers, and any other basestation continues with the
 * full boot chain.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;

public class BsBootScanCommandChain extends BSCommandChain{

	public BsBootScanCommandChain( Basestation basestation , boolean isMini) {
		super(basestation, new CommandChainListener() {
			// if bs status ind is ok check the TRXs
			public void chainDone() {

				// BSMiniInitCommandChain passes true here after switching to the fast baud rate.
				if( isMini ){
					basestation.getIRTransmissionEngine().addBSCommand(new BsBootTRXCommandChain( basestation, true ));
				}else{
					basestation.getIRTransmissionEngine().addBSCommand(new BsBootCommandChain( basestation) );
				}
			}
	    });

		List<BSCommand> commands = new ArrayList<>();
		commands.add(new IRBsTrxScanCmd(basestation));

		setCommands(commands);	
	}

	public String getChainName() {
		return "BsBootScanCommandChain"; 
	}

}
