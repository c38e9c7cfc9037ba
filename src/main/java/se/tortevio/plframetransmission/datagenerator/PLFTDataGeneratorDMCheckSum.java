/*
 * Sends a DM label the result of a memory page CRC check. The chain has a processor wake-up frame
 * followed by a CRC frame. The CRC frame carries the page number and CRC value, wrapped as a DM
 * payload. okCheck picks the OK or not-OK payload class, and the chain is loaded into the request
 * data through PLFTDataGeneratorUtil.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCNOK;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCOK;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Generates IR code for Memory(DM) verification(CRC)
 *
 */
public class PLFTDataGeneratorDMCheckSum extends PLFTDataGeneratorBase {
	private final static Logger log = LogManager.getLogger(PLFTDataGeneratorDMCheckSum.class);

	/**
	 * Held as int but sent as a short, so only its low 16 bits reach the frame.
	 */
	private final int		crc;
	/**
	 * Held as short but sent as a byte, so only its low 8 bits reach the frame.
	 */
	private final short		page;
	/**
	 * True selects DMIRSourcePageCRCOK and false DMIRSourcePageCRCNOK.
	 */
	private final boolean	okCheck;

	public PLFTDataGeneratorDMCheckSum(final PLFTRequest plftRequest, final int crc, final boolean okCheck, final short page) {
		super(plftRequest);
		this.crc = crc;
		this.page = page;
		this.okCheck = okCheck;
	}


	@Override
	public void execute(BasestationTypes basestationType) {
		log.debug("L44601 : {} Generating data for CRC {} check with crc: {}", plftRequest.getBarcode(), okCheck, crc);
		List<Frame> frameChain = new ArrayList<Frame>();

		// WAKE UP
		frameChain.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));		
		
		// CRC Check
		IRBytesProvider irBytes;
		if (okCheck) {
			// The casts truncate: page 300 is sent as 44, and crc 0x12345 as 0x2345. Both branches
			// apply the same casts.
			irBytes = new DMIRSourcePageCRCOK((byte) page, (short) crc);
		} else {
			irBytes = new DMIRSourcePageCRCNOK((byte) page, (short) crc);
		}
		// The payload is wrapped with offset 0 and a zero byte, the same arguments the battery
		// check uses.
		Frame frame = Utils.wrapDMPayloadIntoFrame(plftRequest, 0,
				(byte) 0x00, 
				irBytes);
		frameChain.add(frame);

		PLFTDataGeneratorUtil.loadPLFTRequest(plftRequest.getData(null), frameChain);
	}

	@Override
	public boolean haveDataToTransmitt() {
		return true;
	}
}
