/*
 * Builds the frame chain for a DM LED verification: a microprocessor wake-up frame followed by one
 * DM payload frame. The payload comes from the LED-on OK source or the LED-on not-OK source,
 * chosen by askForLedOK at construction. The two-frame chain is then loaded into the request's
 * data through PLFTDataGeneratorUtil.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnNOk;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnOk;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class PLFTDataGeneratorDMVerifyLed extends  PLFTDataGeneratorBase{
	private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMVerifyLed.class);
	
	@Override
	public void execute(BasestationTypes bsType) {
		log.debug("L44710 : {} Generating data for Verify Led check for Led on: {}", plftRequest.getBarcode(), askForLedOK);
		ArrayList<Frame> frameChain = new ArrayList<>();
		frameChain.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));
		IRBytesProvider provider;
		if (askForLedOK) {
			provider = new DMIRSourceAledOnOk();
		} else {
			provider = new DMIRSourceAledOnNOk();
		}
		frameChain.add(Utils.wrapDMPayloadIntoFrame(plftRequest, 0, (byte)0, provider));
		// Replaces the request data's frame chain list. PLFTDataGeneratorUtil decides whether a
		// protocol mask is applied.
		PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
	}
	
	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}

	/**
	 * Fixed at construction. It selects the payload source in execute.
	 */
	private final boolean askForLedOK;
	
	public PLFTDataGeneratorDMVerifyLed(PLFTRequest plftRequest, boolean askForLedOK) {
		super(plftRequest);
		this.askForLedOK = askForLedOK;
	}

}
