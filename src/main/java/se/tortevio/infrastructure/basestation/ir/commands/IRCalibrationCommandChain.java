/*
 * Builds a fixed five-step command chain that recalibrates a subcell's base station. It sets
 * parameter 1 to a recalibration protocol, with the PP4 variant for MINI base stations and PP16
 * for all others. It then runs transceiver calibration, transmits the recalibration frame
 * continuously for the recalibration time, and sends the stop-wakeup frame for calibration.
 * Finally it sets parameter 1 back to PP4_Default. The two factories differ only in the listener
 * passed to BSCommandChain.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.CalibrationManager;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.TagId;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.scheduling.WakeUpFrameGenerator;

public class IRCalibrationCommandChain extends BSCommandChain {
	private static final Logger log = LogManager.getLogger(IRCalibrationCommandChain.class);
	
	/**
	 * The listener lambda logs and stamps the subcell's last calibration time when BSCommandChain
	 * invokes it.
	 */
	public static  IRCalibrationCommandChain createIRCalibrationCommandChain(Subcell subcell) {
		return new IRCalibrationCommandChain(subcell, ()->{
				log.debug("L52189 : Calibration completed in subcell " + subcell.toString());
				subcell.updateLastCalibrationTime();
		});
			
	}
	/**
	 * Without a listener, running this chain never updates the subcell's last calibration time.
	 */
	public static  IRCalibrationCommandChain createIRCalibrationCommandChainNoListener(Subcell subcell) {
		return new IRCalibrationCommandChain(subcell,null);
			
	}
	
	private IRCalibrationCommandChain(Subcell subcell, CommandChainListener listener) {
		super(subcell.getBasestation(), listener);
		// init reads the inherited bs, so it has to run after the super call has received
		// subcell.getBasestation().
		init(subcell);
	}
	
	private void init(Subcell subcell){
	
		// The protocols are looked up by name in the engine's map. A missing name gives a null
		// array, which is passed on to IRBsSetParCmd unchecked.
		byte[] pp4RecalibrationProtocol = ((IRTransmissionEngine)bs.getTransmissionEngine()).getTransmissionProtocols().get("PP4_Recalibration");
		byte[] pp16RecalibrationProtocol = ((IRTransmissionEngine)bs.getTransmissionEngine()).getTransmissionProtocols().get("PP16_Recalibration");
		byte[] defaultProtocol = ((IRTransmissionEngine)bs.getTransmissionEngine()).getTransmissionProtocols().get("PP4_Default");
		
		List<BSCommand> commands = new ArrayList<BSCommand>();
		// Only the MINI type gets the PP4 recalibration protocol, and every other type gets PP16.
		if (subcell.getBasestation().getType().getBsType() == BasestationTypes.MINI) {
			commands.add(new IRBsSetParCmd(bs, (byte)1, pp4RecalibrationProtocol));
		} else {
			commands.add(new IRBsSetParCmd(bs, (byte)1, pp16RecalibrationProtocol));
		}
		commands.add(new IRBsTrxCalibCmd(bs, subcell));
		int recalibrationTime = 10000; //10 secs, the recalibration time 
		commands.add(new IRBsContinuousCmd(bs, BasestationFrameSpecification.getTD_TRIRPLCommand(CalibrationManager.getRecalibrationFrame(), TagId.START_CONTINUOUS_FRAME, (byte)0), recalibrationTime));
		commands.add(new IRBsStopWakeupPaddingCmd(bs, WakeUpFrameGenerator.getStopWakeupFrameForCalibration(),true));
		// The last step always restores PP4_Default, whatever the base station type chosen above.
		commands.add(new IRBsSetParCmd(bs, (byte)1, defaultProtocol));
		
		// Steps are added to the list in the order shown, and the list is handed to the chain
		// once, during construction.
		setCommands(commands);
	}
}
