package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLLifeCycleService;
import se.tortevio.pricerlabel.PLLifeCycleServiceImpl;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataCheckBattery;
import se.tortevio.pricerlabel.request.PLRequestTypeDataCheckBattery.BatteryCheckFrameType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Battery check runs as a frame sequence. An acked HIGH frame gives OK. An unacked HIGH frame
 * sends FIRST_LOW; an acked FIRST_LOW sends SECOND_LOW, and an acked SECOND_LOW gives LOW. Any low
 * frame left unacked gives UNKNOWN.
 */
public class CheckBatteryCommandD1DM extends AbstractCommand {

	private static final Logger log = LogManager.getLogger(CheckBatteryCommandD1DM.class);

	public CheckBatteryCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processRequest(PLRequest plRequest)	throws TransmissionRequestAddException {

		// First high_bat_frame; if not received, low_1_bat_frame and then low_2_bat_frame
		PLFTRequest highPLFTRequest = getTransmissionRequest(plRequest, BatteryCheckFrameType.HIGH_BAT_FRAME);				
		addForTransmission(highPLFTRequest);  				
		
		return CommandState.WAITING_FOR_RESPONSE;
	}
	
	/**
	 * Each call replaces the frame type stored on the PLRequest. processResponse reads and clears
	 * that type, so every frame in the sequence must be built here, or its response falls into the
	 * internal error branch.
	 */
	private PLFTRequest getTransmissionRequest(PLRequest plRequest, BatteryCheckFrameType type) {
		
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, getRechargeTime());
		
		// store the type in the PLRequest so it can be read back when the response arrives
		plRequest.setCommandData(new PLRequestTypeDataCheckBattery(type));
		
		PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getBatteryCheckTransmissionGenerator(
				plftRequest, type == BatteryCheckFrameType.HIGH_BAT_FRAME);
		
		plftRequest.getData(null).setDataGenerator(dataGenerator);
		return plftRequest;		
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws TransmissionRequestAddException {						

		// Missing type data means this response has no frame sent by this command behind it.
		// InternalError is an Error, not an Exception, so ordinary exception handlers do not catch
		// it.
		if (plftResponse.getPlRequest().commandDataExists(PLRequestTypeDataCheckBattery.class)) {						
			
			// The type is cleared on read. A second response for the same frame finds no data and
			// throws.
			BatteryCheckFrameType bct = plftResponse.getPlRequest().getCommandDataAndClear(PLRequestTypeDataCheckBattery.class).getBatteryCheckFrameType();
			
			if (plftResponse.isRoaming()) {										
							
				if (bct == BatteryCheckFrameType.HIGH_BAT_FRAME) {
					// high_bat_frame not received - send low_1_bat_frame
					PLFTRequest low1PLFTRequest = getTransmissionRequest(plftResponse.getPlRequest(), BatteryCheckFrameType.FIRST_LOW_BAT_FRAME);
					addForTransmission(low1PLFTRequest);										
					
				} else {
					// low frame not received - set battery state as UNKNOWN
					changeBatteryState(pricerLabel, ESLBatteryState.UNKNOWN);
					return CommandState.DONE_PROCESS_NEXT;
				}
				
			} else {
				
				if (bct == BatteryCheckFrameType.FIRST_LOW_BAT_FRAME) { 
					// low_1_bat_frame received - send low_2_bat_frame
					PLFTRequest low2PLFTRequest = getTransmissionRequest(plftResponse.getPlRequest(), BatteryCheckFrameType.SECOND_LOW_BAT_FRAME);
					addForTransmission(low2PLFTRequest);															
					
				} else if (bct == BatteryCheckFrameType.HIGH_BAT_FRAME) { 
					// high_bat_frame received so battery is OK
					changeBatteryState(pricerLabel, ESLBatteryState.OK);
					return CommandState.DONE_PROCESS_NEXT;
					
				} else {
					// low_2_bat_frame received - i.e. battery is LOW
					changeBatteryState(pricerLabel, ESLBatteryState.LOW);
					return CommandState.DONE_PROCESS_NEXT;
				}
			}
			// This is reached only after a follow-up low frame was queued.
			return CommandState.WAITING_FOR_RESPONSE;				
		} else {
			log.error("L67144 : {} Internal Error, unexpected PLFTRequest type: {} ", getBarcode(), plftResponse.getPlftRequest());
			throw new InternalError("Internal Error, unexpected PLFTRequest type");
		}
	}
	
	// Persists new battery state along with low battery date
	private void changeBatteryState(PricerLabel pricerLabel, ESLBatteryState newState) {

		// Nothing changes when the state is unchanged or the label refuses the new state.
		PLLifeCycleService service = PricerApplicationContextHolder.getBean(PLLifeCycleService.class);
		ESLBatteryState oldState = pricerLabel.getEslBatteryState();
		
		// Make sure that state has changed since the old and new won't be identical for all commands.
		if (newState != oldState)

			// Make sure the PL allows the battery state update
			if (pricerLabel.okToUpdateESLBatteryState(newState)) {				

				// Add low battery date
				if (newState == ESLBatteryState.LOW && (pricerLabel.getEslLowBatteryDate() == null || oldState == ESLBatteryState.OK)) {
					// The date is set when none is recorded yet or when the label goes from OK to
					// LOW. Going from UNKNOWN to LOW keeps the earlier date.
					pricerLabel.updateEslLowBatteryDate(new Date());	
				}

				// incrementing and decrementing number of PLs in old and new battery state
				List<PLLifeCycleServiceImpl.BatteryStatusChange> updates = new ArrayList<>();
				// The per-state counters are moved before the label itself. For example, OK to LOW
				// adds 1 to LOW and -1 to OK.
				updates.add(new PLLifeCycleServiceImpl.BatteryStatusChange(newState, 1L));
				updates.add(new PLLifeCycleServiceImpl.BatteryStatusChange(oldState, -1L));
				service.changeBatteryStateStatus(updates);

				// Update PL
				pricerLabel.updateEslBatteryState(newState);
			}		
	}

}
