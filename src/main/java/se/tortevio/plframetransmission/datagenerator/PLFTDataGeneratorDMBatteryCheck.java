/*
 * Gives a DM label its battery status with a two-frame chain. The chain starts with a processor
 * wake-up frame. It ends with a DM payload, OK or not OK depending on the okFrame flag, wrapped
 * into a frame by Utils.wrapDMPayloadIntoFrame. The chain is then loaded into the request data via
 * PLFTDataGeneratorUtil.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceBatNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceBatOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Task to provide Pricer Label with a battery level "OK" or "LOW" for DM
 * 
 *
 */
public class PLFTDataGeneratorDMBatteryCheck extends PLFTDataGeneratorBase {
	private final static Logger log = LogManager.getLogger(PLFTDataGeneratorDMBatteryCheck.class);
	/**
	 * Chooses between the DMIRSourceBatOK and DMIRSourceBatNOK payloads. It is fixed at
	 * construction.
	 */
	private final boolean				okFrame;

	/*
	 * Constructor is indirect invoked
	 */
	PLFTDataGeneratorDMBatteryCheck(PLFTRequest plftRequest, final boolean isOkFrame) {
		super(plftRequest);
		okFrame = isOkFrame;
	}

	@Override
	public void execute(BasestationTypes basestationType) {
		List<Frame> frameChain = new ArrayList<Frame>();

		// WAKE UP
		frameChain.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));		
		
		// BAT STATUS
		Frame frame = Utils.wrapDMPayloadIntoFrame(plftRequest, 0,
				(byte) 0x00, 
				okFrame ? new DMIRSourceBatOK() : new DMIRSourceBatNOK());
		// The status frame is appended after the wake-up frame, so the chain order is wake-up
		// first, then status.
		frameChain.add(frame);				
		
		// load frames
		PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
	}

	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
