/*
 * Adds an LED flash command to a label's IR data. execute reads the LED command data from the
 * request and passes it to addFlashLedRequest with a new FrameChainList. addFlashLedRequest builds
 * the frame with getFlashLedFrame, ties it to the request, and loads a one-frame chain through
 * PLFTRequestData.loadFrameSet. Both static helpers are public, and the keep-alive setup generator
 * reuses getFlashLedFrame to build its flash frame.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

/**
 * Task to add LED flash request to IR data
 * 
 *
 */
public class PLFTDataGeneratorD1Led extends PLFTDataGeneratorBase {
	/**
	 * Access code written into the flash frame. It is fixed per instance by the constructor.
	 */
	private final int accessCodeForTransmission;
	
	/*
	 * Constructor is indirect invoked
	 */
	PLFTDataGeneratorD1Led(PLFTRequest plftRequest, int accessCodeForTransmission) {
		super(plftRequest);
		this.accessCodeForTransmission = accessCodeForTransmission;
	}

	@Override
	public void execute(BasestationTypes basestationType) {
		PLRequestTypeDataLED requestData = plftRequest.getPlRequest().getCommandData(PLRequestTypeDataLED.class);
		
		// A fresh FrameChainList is passed on each call, so successive executions do not share
		// chain state.
		addFlashLedRequest(plftRequest, accessCodeForTransmission, basestationType, requestData, new FrameChainList());
	}
	
	public static void addFlashLedRequest(PLFTRequest plftRequest, final int accessCodeForTransmission, BasestationTypes basestationType, PLRequestTypeDataLED requestData, FrameChainList frameChainList) {
		Frame frame = getFlashLedFrame(plftRequest, accessCodeForTransmission, requestData);
		// Linking the frame back to its request lets later stages reach the request from the
		// frame.
		frame.setPlftRequest(plftRequest);
		
		List<Frame> frameChain = new ArrayList<Frame>();
		frameChain.add(frame);
		// The request data comes from the factory for this base station type and is cast to
		// PLFTRequestData. The protocol mask of the active protocol goes along with the chain.
		PLFTRequestData.loadFrameSet((PLFTRequestData)PLFTRequestDataFactory.getPLFTRequestData(plftRequest, basestationType), frameChainList, frameChain, plftRequest.getActiveProtocol().getProtocolMask());
	}
	
	public static Frame getFlashLedFrame(PLFTRequest plftRequest, final int accessCodeForTransmission, PLRequestTypeDataLED requestData) {
		// The adjusted time code is narrowed to short. Any value above 32767 wraps; for example,
		// 40000 becomes -25536.
		final short timePeriod = (short)requestData.getAdjustedTimeCode();
		// Every flash frame built here asks for the strong LED.
		final boolean strongLed = true;
		return new Frame( PLFrameSpecification.createFlashNowFrame(plftRequest.getBarcode(), 
				plftRequest.getActiveProtocol().getProtocolCode(), 
				accessCodeForTransmission,
				timePeriod,
				strongLed), FrameType.FLASH_LED_FRAME);
	}
	
	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}

}
