/*
 * Sends an LED keep-alive setup command to a label and, when the label is being taken out of
 * keep-alive, also a flash command. The setup frame carries the barcode, the protocol code, the
 * access code and the add/remove flag. That frame forms the first chain. In the removal case a
 * second chain holds a flash frame from PLFTDataGeneratorD1Led.getFlashLedFrame. All chains are
 * loaded together with loadFrameSets.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;

/**
 * Task to add LED keep-alive setup request to IR data
 * 
 *
 */
public class PLFTDataGeneratorD1LedKeepAliveSetup extends PLFTDataGeneratorBase implements LedInformation{
	/**
	 * Used for both the setup frame and the optional flash frame. When passed to getFlashLedFrame
	 * it is widened to int.
	 */
	private final short accessCode;

	public PLFTDataGeneratorD1LedKeepAliveSetup(PLFTRequest plftRequest, short accessCode) {
		super(plftRequest);
		this.accessCode = accessCode;
	}

	@Override
	public void execute(BasestationTypes basestationType) {
		PLRequestTypeDataLEDKeepAliveSetup requestData = plftRequest.getPlRequest().getCommandData(PLRequestTypeDataLEDKeepAliveSetup.class);
		byte[] data = PLFrameSpecification.createFlashLedKeepAliveSetupFrame(plftRequest.getBarcode(), plftRequest.getActiveProtocol().getProtocolCode(), accessCode, requestData.isAddToKeepAlive(), true);
		Frame frame = new Frame(data);
		List<Frame> frameChain = new ArrayList<Frame>();
		frameChain.add(frame);
		List<List<Frame>> frameChains = new ArrayList<List<Frame>>();
		// Each frame sits in its own inner list, so loadFrameSets receives them as separate chains
		// rather than one chain of two frames.
		frameChains.add(frameChain);
		if(!requestData.isAddToKeepAlive()){
			List<Frame> frameChain2 = new ArrayList<Frame>();
			// The flash frame is built from a fresh LED request made with zero and false, not from
			// the command data of this request.
			frameChain2.add(PLFTDataGeneratorD1Led.getFlashLedFrame(plftRequest, accessCode, new PLRequestTypeDataLED((short)0, false, null)));
			frameChains.add(frameChain2);
		}
		PLFTRequestData.loadFrameSets((PLFTRequestData)PLFTRequestDataFactory.getPLFTRequestData(plftRequest, basestationType), new FrameChainList(), frameChains, plftRequest.getActiveProtocol().getProtocolMask());
	}

	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}

}
