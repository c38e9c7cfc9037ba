/*
 * Reboots the transceivers and, unless all of them load themselves, sends a continuous timeout,
 * fills memory and writes a hex image before the go command. When the chain finishes, it either
 * loads transceivers or releases the basestation as IRREADY, depending on checkTRXs.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.jpa.entity.infra.Basestation;

public class BsBootTRXCommandChain extends BSCommandChain {
	
	private final String		TRX40_IMAGE_NAME	= R3ServerFileUtil.R3Folder.HEXFILES.getAbsolutePath() + File.separator + "TRXC3.HEX";

	public BsBootTRXCommandChain( Basestation basestation , boolean checkTRXs){
		super(basestation, new CommandChainListener() {
			public void chainDone() {
				// True continues with IRBsLoadTransceiversChain. False ends the boot by releasing
				// the basestation and marking it IRREADY.
				if(checkTRXs) {
					basestation.getIRTransmissionEngine().addBSCommand(new IRBsLoadTransceiversChain(basestation));
				}else {
					basestation.getIRTransmissionEngine().releaseBS();
					basestation.getStateListener().update(BasestationState.IRREADY);
				}
			}
	    });
		HexFileParser hexFileParser;
		
		List<BSCommand> commands = new ArrayList<>();
		//WARNING: this value might change and then you need to update the value with this for the bootloader to start up
		int delay = 5000;
		// The reboot delay is 500 ms for nTRX basestations and 5000 ms for all others.
		if( basestation.getType().getBsType() == BasestationTypes.nTRX ){
			delay = 500;
		} 
		BSCommand rebootTRXCmd = new IRBsRebootTrxCmd(basestation, delay);
		commands.add(rebootTRXCmd);

		// Uses the bs field the super constructor has just set, so it is the same basestation.
		// When all transceivers self-load, only reboot and go are sent.
		if( !bs.getIRTransmissionEngine().isAllTrxSelfLoaded() ){
			BSCommand sendContinuousTimeOutCmd = new IRBsSendContinuousTimeOut(basestation);
			commands.add(sendContinuousTimeOutCmd);
			
			commands.add(new IRBsTrxFillMemory(basestation));
			hexFileParser = new HexFileParser(TRX40_IMAGE_NAME);
			commands.add(new IRBsWriteMemFramesCmd(basestation, hexFileParser, new TRXWriteMemFramesCmd()));
		} 
		
		commands.add(new IRBsTrxGoCmd(basestation));
		
		setCommands(commands);
	}
	
	public String getChainName() {
		return "BsBootTRXCommandChain";
	}
}
