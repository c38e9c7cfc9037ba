/*
 * Checks whether a DM label runs the latest firmware version held by the distribution package.
 * processRequest builds four frames (a wake-up, a firmware-OK frame, another wake-up, a
 * firmware-NOK frame) and queues them in one transmission request. processResponse then reads
 * which of the two check frames the label acknowledged. If only the OK frame was acknowledged, the
 * stored state becomes OK with the latest revision. If only the NOK frame was acknowledged, a
 * GET_FIRMWARE command starts at once. If both or neither were acknowledged, the state is recorded
 * as UNKNOWN.
 */
package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.Utils;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorUtil;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.cmdfactory.CommandFactory;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class CheckFirmWareCommandDM extends AbstractCommand {

	private final static Logger log = LogManager.getLogger(CheckFirmWareCommandDM.class);

	/**
	 * Passed on to the GET_FIRMWARE command that is created when the check fails.
	 */
	private final ItemServiceInternal itemService;


	public CheckFirmWareCommandDM(PricerLabel pricerLabel, CommonServices commonServices, ItemServiceInternal itemService) {
		super(pricerLabel, commonServices);
		this.itemService = itemService;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
		log.info("I43802 : System get the DMESLCheckFirmWareCommand for " + this.getBarcode());
		// The request is created before the frames because every frame is built from it.
		PLFTRequest plftRequest = this.getTransmissionRequest(plRequest);
		ArrayList<Frame> frames = this.createFrames(plftRequest);
		// The frames are loaded into the request's data before queuing, and processResponse later
		// scans these same frames for acknowledgements.
		PLFTDataGeneratorUtil.loadPLFTRequest((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest), frames);
		this.addForTransmission(plftRequest);
		log.debug("D43803 : DMESLCheckFirmWareCommand Creates PLFT Request for DMPL " + this.getBarcode());
		// The outcome arrives later through processResponse.
		return CommandState.WAITING_FOR_RESPONSE;
	}

	private PLFTRequest getTransmissionRequest(PLRequest plRequest) {
		log.debug("D43805 : Frame Batches is generated for the dm {}", this.getBarcode());
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, this.getRechargeTime());
		log.info("I43806 : Frame Set created for DMCheckFWCommand for {}", this.getBarcode());
		return plftRequest;
	}

	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		PLFTRequest req = plftResponse.getPlftRequest();
		boolean fmOkFrmRes = this.getFrmWreOKRes(req);
		boolean fmNokFrmRes = this.getFrmWreNOKRes(req);

		// Both acknowledged or neither acknowledged gives UNKNOWN, because the result cannot tell
		// the two versions apart. For example, OK=true with NOK=false takes the second branch, and
		// OK=false with NOK=true reaches the else branch.
		if ((fmNokFrmRes && fmOkFrmRes) || (!fmNokFrmRes && !fmOkFrmRes)) {
			DMPLDBManager.getSingleton().updateFWState(FirmwareStates.UNKNOWN, this.getBarcode());
		} else if (fmOkFrmRes && !fmNokFrmRes) {
			DMPLDBManager.getSingleton().updateFWState(FirmwareStates.OK, this.getBarcode());
			DMPLDBManager.getSingleton().updateFWRevision(DmEslPlusFWDistributionPackage.getInstance().getLatestFwVersion(), this.getBarcode());
		} else {
			// Only the case where the NOK frame alone was acknowledged gets here. The GET_FIRMWARE
			// command's processRequest result is returned as this command's state instead of
			// DONE_PROCESS_NEXT.
			return this.getFrmWreRevision();
		}
		return CommandState.DONE_PROCESS_NEXT;
	}

	private CommandState getFrmWreRevision() throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		// The command is created from one PLRequest without a barcode, while processRequest
		// receives a second one that carries the barcode. Both use GET_FIRMWARE at JobsBatch
		// priority.
		Command getFrmWreCmd = CommandFactory.create(this.getBarcode(), PLRequestType.GET_FIRMWARE, pricerLabel, new PLRequest(PLRequestType.GET_FIRMWARE, TransmissionPriority.JobsBatch, EslDisplayType.DM), itemService, commonServices);
		PLRequest plRequest = new PLRequest(PLRequestType.GET_FIRMWARE, this.getBarcode(), TransmissionPriority.JobsBatch);
		return getFrmWreCmd.processRequest(plRequest);
	}

	// Acknowledgement of the frame whose byte 20 is 0x44 (firmware NOK frame)
	private boolean getFrmWreNOKRes(PLFTRequest plftRequest) {
		ArrayList<Frame> frames = ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).getFrames();
		// Every frame in the request, wake-up frames included, is indexed at byte 20, so each must
		// be at least 21 bytes long. Only the first matching frame counts, and with no match the
		// result is false.
		for (Frame frame : frames) {
			if (frame.getRequestFrameBytes()[20] == 0x44) {
				return frame.isAcknowledged();
			}
		}
		return false;
	}

	// Acknowledgement of the frame whose byte 20 is 0x43 (firmware OK frame)
	private boolean getFrmWreOKRes(PLFTRequest plftRequest) {
		ArrayList<Frame> frames = plftRequest.getData(null).getFrames();
		// Same scan as the NOK check: the first frame with 0x43 at byte 20 decides, and no match
		// gives false.
		for (Frame frame : frames) {
			if (frame.getRequestFrameBytes()[20] == 0x43) {
				return frame.isAcknowledged();
			}
		}
		return false;
	}

	private ArrayList<Frame> createFrames(PLFTRequest plftRequest) {
		ArrayList<Frame> frameList = new ArrayList<>();
		frameList.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));
		// Both check frames carry the same access code and latest firmware version, and each is
		// preceded by its own wake-up frame.
		Frame frame = this.getFirmwareOkFrame(plftRequest, this.getAccessCodeForTransmission(), DmEslPlusFWDistributionPackage.getInstance().getLatestFwVersion());
		frameList.add(frame);
		frameList.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));
		frame = this.getFirmwareNokFrame(plftRequest, this.getAccessCodeForTransmission(), DmEslPlusFWDistributionPackage.getInstance().getLatestFwVersion());
		frameList.add(frame);
		return frameList;
	}

	private Frame getFirmwareOkFrame(PLFTRequest plftRequest, short accessCode, int latestFWVer) {
		byte[] firmwareOKFrame = DMPLFrameSpecification.getSingleton().getFirewareOkFrame(latestFWVer);
		// Wraps the DM payload, with the access code and a zero byte argument, into a
		// transmittable frame.
		return Utils.wrapDMPayloadIntoFrame(plftRequest, accessCode, (byte) 0, firmwareOKFrame);
	}

	private Frame getFirmwareNokFrame(PLFTRequest plftRequest, short accessCode, int latestFWVer) {
		byte[] firmwareNoKFrame = DMPLFrameSpecification.getSingleton().getFirewareNokFrame(latestFWVer);
		return Utils.wrapDMPayloadIntoFrame(plftRequest, accessCode, (byte) 0, firmwareNoKFrame);
	}
}
