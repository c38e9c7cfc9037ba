/*
 * Builds a one-frame chain that gives a label its battery status and loads it into the request's
 * data. The okFrame flag, fixed at construction, picks between the OK and LOW frame builders. Both
 * builders take the label id from the barcode and the active protocol's code. The chain then goes
 * to PLFTDataGeneratorUtil.loadPLFTRequest.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Task to provide Pricer Label with a battery level "OK" or "LOW"
 * 
 *
 */
public class PLFTDataGeneratorD1BatteryCheck extends PLFTDataGeneratorBase {
	private final static Logger log = LogManager.getLogger(PLFTDataGeneratorD1BatteryCheck.class);
	/**
	 * True selects the OK battery frame and false the LOW one. It is final, so one instance always
	 * produces the same status.
	 */
	private final boolean			okFrame;
	
	/*
	 * Constructor is indirect invoked
	 */
	PLFTDataGeneratorD1BatteryCheck(PLFTRequest plftRequest, final boolean okFrame) {
		super(plftRequest);
		this.okFrame = okFrame;
	}

	@Override
	public void execute(BasestationTypes basestationType) {
		List<Frame> frameChain = new ArrayList<Frame>();
		Frame frame = new Frame( okFrame ? getBatteryOKFrame(plftRequest) : getBatteryLOWFrame(plftRequest));
		frameChain.add(frame);
		// getData(null) supplies the request data object that the chain is loaded into. execute
		// must therefore run after the request has its barcode and active protocol set.
		PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
	}


	@Override
	public boolean haveDataToTransmitt() {
		// Always true, so callers never skip this generator.
		return true;
	}
	
	private static byte[] getBatteryOKFrame(PLFTRequest plftRequest) {
		return PLFrameSpecification.createBatteryCheckOKFrame(plftRequest.getBarcode().getPLId(), 
			plftRequest.getActiveProtocol().getProtocolCode(), true);
	}

	private static byte[] getBatteryLOWFrame(PLFTRequest plftRequest) {
		return PLFrameSpecification.createLowBatteryCheckFrame(plftRequest.getBarcode().getPLId(), 
				plftRequest.getActiveProtocol().getProtocolCode());
	}

}
