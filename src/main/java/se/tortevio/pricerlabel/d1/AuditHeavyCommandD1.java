/*
 * Runs a checksum audit on a D1 label in up to two rounds. processRequest reads the stored ESL
 * checksum of register 0 and sends one checksum-OK frame carrying it. The frame type sent is
 * stored as command data on the PLRequest, so processResponse can tell which round a reply
 * answers. A non-roaming reply to the OK frame ends the audit; otherwise the same checksum is
 * resent in a checksum-NOK frame. A non-roaming reply to that NOK frame triggers a forced update
 * of the label, and a roaming reply goes to the inherited NACK handling.
 */
package se.tortevio.pricerlabel.d1;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.request.PLRequestTypeDataAuditHeavy;
import se.tortevio.pricerlabel.request.PLRequestTypeDataAuditHeavy.CHECKSUM;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class AuditHeavyCommandD1 extends AbstractCommand {

	private static final Logger log = LogManager.getLogger(AuditHeavyCommandD1.class);
	
	public AuditHeavyCommandD1(PricerLabel pricerlabel, CommonServices services) {
		super(pricerlabel, services);
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
		D1PLDBManager dbm = D1PLDBManager.getSingleton();
		// Register 0 serves as the base mode register both for the database lookup and in the
		// frame. getBaseModeRegChkSum returns 0 if no row is found or the query fails.
		byte baseModeReg = 0;
		int chkSumHybrid = dbm.getBaseModeRegChkSum(getBarcode().getPLId(), baseModeReg);
		PLFTRequest plftRequest = getTransmissionRequest(plRequest,CHECKSUM.OK, chkSumHybrid, baseModeReg);
		addForTransmission(plftRequest);
		return CommandState.WAITING_FOR_RESPONSE;
	}

	/**
	 * Builds a fresh transmission request and, as a side effect, stores the checksum type and
	 * value on plRequest. processResponse reads and clears that data, so each resend must pass
	 * through here again to set it anew.
	 */
	private PLFTRequest getTransmissionRequest(PLRequest plRequest, CHECKSUM checkSumType, int chkSumHybrid, byte baseModeReg) {
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, getRechargeTime());
		plRequest.setCommandData(new PLRequestTypeDataAuditHeavy(checkSumType, chkSumHybrid));
		FrameChainList frameSet = createFrameSet(plftRequest, baseModeReg, chkSumHybrid, checkSumType);
		((PLFTRequestDataD1)PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameSet);
		
		return plftRequest;
	}
	
	/**
	 * Any response that is not flagged as roaming counts as an acknowledgement from the label.
	 */
	private boolean isAckResponse(PLFTResponse plftResponse){
		return !plftResponse.isRoaming();
	}
	
	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws TransmissionRequestAddException {
		
		// Missing command data means the response does not come from a request built by
		// getTransmissionRequest, so the command fails.
		if(plftResponse.getPlRequest().commandDataExists(PLRequestTypeDataAuditHeavy.class)){
			
			PLRequestTypeDataAuditHeavy data = plftResponse.getPlRequest().getCommandDataAndClear(PLRequestTypeDataAuditHeavy.class);
			CHECKSUM sentType = data.getType();
					
			if(sentType == CHECKSUM.OK){
				if(isAckResponse(plftResponse)){
					log.debug("L67137 : {} Audit Heavy OK frame, response: True. Done.", getBarcode());
					return CommandState.DONE_PROCESS_NEXT;
				}else{
					// Second round: the checksum from the first round is sent again, now in a NOK
					// frame for register 0.
					PLFTRequest plftRequest = getTransmissionRequest(plftResponse.getPlRequest(), CHECKSUM.NOK, data.getChecksum(),(byte)0);
					log.debug("L67138 : {} Audit Heavy OK frame, response: False. Sending NOK.", getBarcode());
					addForTransmission(plftRequest);
					return CommandState.WAITING_FOR_RESPONSE;
				}
			}else{
				if(isAckResponse(plftResponse)){
					log.debug("L67139 : {} Audit Heavy NOK frame, response: True. Sending Forced Update.", getBarcode());
					// The forced update is requested with the same priority as the audit request.
					PricerLabelServiceImpl.getSingleton().forcedUpdate(getBarcode(), plftResponse.getPlRequest().getPriority());
					return CommandState.DONE_PROCESS_NEXT;
				}else{
					log.debug("L67140 : {} Audit Heavy NOK frame, response: False. Sending to roaming", getBarcode());
					return processNackResponse(plftResponse);
				}
			}
		}else{
			log.error("L67136 : {} Internal Error, unexpected PLFTRequest type: {} ", getBarcode(), plftResponse.getPlftRequest().getClass());
			return CommandState.FAILED;
		}
	}
	
	/**
	 * Wraps exactly one frame, OK or NOK depending on checkSumType, into a single chain. The frame
	 * keeps a reference back to its request.
	 */
	private FrameChainList createFrameSet(PLFTRequest plftrequest,byte baseModeReg,int chkSumHybrid, CHECKSUM checkSumType) {
		FrameChainList fcl = new FrameChainList();
		ArrayList<Frame> frameChain = new ArrayList<Frame>(1);
		Frame frame; 
		if(checkSumType == CHECKSUM.OK) {
			frame = new Frame (getCheckSumOkFrame(baseModeReg, chkSumHybrid, plftrequest));	
		}else {
			frame = new Frame (getCheckSumNokFrame(baseModeReg, chkSumHybrid, plftrequest));
		}
		frame.setPlftRequest(plftrequest);
		frameChain.add(frame);
		fcl.add(frameChain);
		return fcl;
	}
	
	private byte[] getCheckSumOkFrame(byte baseModeReg,int chkSumHybrid,PLFTRequest plftRequest) {
		return PLFrameSpecification.createCheckSumOkFrame(plftRequest.getBarcode().getPLId(), plftRequest.getActiveProtocol().getProtocolCode(), baseModeReg, chkSumHybrid, (byte)0);
	}
	
	private byte[] getCheckSumNokFrame(byte baseModeReg,int chkSumHybrid,PLFTRequest plftRequest) {
		return PLFrameSpecification.createCheckSumNokFrame(plftRequest.getBarcode().getPLId(), plftRequest.getActiveProtocol().getProtocolCode(), baseModeReg, chkSumHybrid, (byte)0);
	}
}
