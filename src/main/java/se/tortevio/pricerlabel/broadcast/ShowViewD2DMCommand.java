/*
 * Turns a show-view request into one broadcast transmission request for each enabled subcell.
 * processRequest reads and clears the page and time values from the request, then fits the time
 * into a 16-bit field. For each subcell, generatePLFTRequest builds a chain of two frames: a
 * microprocessor wakeup frame and then a show-view frame addressed to the broadcast barcode. Each
 * request is queued through the inherited addForTransmission. Responses are not inspected: both
 * processRequest and processResponse return DONE_PROCESS_NEXT.
 */
package se.tortevio.pricerlabel.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataBroadcast;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.NonDisplayCommand;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataRegister;
import se.tortevio.pricerlabel.request.PLRequestTypeDataTime;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class ShowViewD2DMCommand extends NonDisplayCommand {

	private static final Logger log = LogManager.getLogger(ShowViewD2DMCommand.class);

	public ShowViewD2DMCommand(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	@Override
	public CommandState processResponse(PLFTResponse plResponse) {
		return CommandState.DONE_PROCESS_NEXT;
	}

	/**
	 * Puts the page in the high byte and the low byte of the system key code in the low byte. For
	 * example, page 2 with system key code 0x1A5 gives 0x02A5. The mask drops the key code's upper
	 * bits so they cannot spill into the page byte.
	 */
	public static short calcViewKeyCode(byte page) {
		return (short) ((page << 8) | (PLDBManager.getSingletonX().getSystemKeyCode() & 0xFF));
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
		// The second argument is the fallback, so a request without a register value shows page 0.
		byte infoPage = plRequest.getCommandValueAndClear(PLRequestTypeDataRegister.class, (byte) 0);
		long tmpTimePeriod = plRequest.getCommandValueAndClear(PLRequestTypeDataTime.class, (long) 0);
		short timePeriod;
		// Values below 65535 keep their low 16 bits, so 40000 is stored as the short -25536
		// (0x9C40). Anything from 65535 up becomes -1, which has the bit pattern 0xFFFF, so the
		// field saturates at its largest unsigned value.
		if (tmpTimePeriod < 65535) {
			timePeriod = (short) tmpTimePeriod;
		} else {
			timePeriod = (short) -1;
		}
		// Add one transmission request for each enabled subcell.
		for (Subcell nextSubcell : commonServices.getSubcellService().getAllEnabledSubcells()) {
			// Every subcell gets the same key code and page, with a minimum transmit interval of
			// 0.
			PLFTRequest plftRequest = generatePLFTRequest(plRequest, nextSubcell, timePeriod, calcViewKeyCode(infoPage),
					infoPage, 0);

			// Queues each request separately, so a TransmissionRequestAddException on one subcell
			// ends the loop before the remaining subcells are queued.
			addForTransmission(plftRequest);
			log.debug("D44214 : Added ShowViewD2DM TransmissionRequest to subcell " + nextSubcell);
		}
		return CommandState.DONE_PROCESS_NEXT;
	}

	private PLFTRequest generatePLFTRequest(PLRequest plRequest, Subcell subcell, short showViewTimePeriod,
			short keyCode, byte page, int minimumTransmitInterval) {
		// The request carries no ViewInfo.
		PLFTRequest plftRequest = new PLFTRequest(plRequest, null, subcell, minimumTransmitInterval);
		// Broadcast data is attached before the frames are generated, and the wakeup frame
		// generator receives this request.
		PLFTRequestDataBroadcast data = new PLFTRequestDataBroadcast(plftRequest);
		plftRequest.setData(data);

		// Create the microprocessor wakeup frame.
		Frame microProcessorWakeupFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);

		// Create the ShowView frame
		byte[] showViewFrame = DMPLFrameSpecification.getSingleton()
				.createTempShowViewDMFrame(ValidESLBarcode.getBroadcastBarcode().getPLId(),
						plftRequest.getActiveProtocol().getProtocolCode(), keyCode, showViewTimePeriod, page, false,
						false);
		// The raw show-view bytes are wrapped in a Frame and linked back to the owning request.
		Frame frame = new Frame(showViewFrame);
		frame.setPlftRequest(plftRequest);

		// Add the two frames in a frame chain list.
		List<Frame> frameChain = new ArrayList<>();
		// The wakeup frame goes first in the chain, so the show-view frame follows it in the same
		// chain.
		frameChain.add(microProcessorWakeupFrame);
		frameChain.add(frame);
		// The list holds a single chain. It is stored on the request data obtained from the
		// factory, cast to PLFTRequestDataD1.
		FrameChainList frameset = new FrameChainList();
		frameset.add(frameChain);
		((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);

		return plftRequest;
	}

}
