/*
 * Turns an IR-Key command request into a frame transmission request. processRequest builds the
 * request, fills it with one frame per configured button and hands it to the transmission service.
 * Subclasses supply each button's frame payload through getBtnFrameContent and handle the response
 * themselves. The label and the shared services are fixed at construction.
 */
package se.tortevio.pricerlabel.irKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public abstract class IRKeyCommand implements Command {
	private static final Logger log = LogManager.getLogger(IRKeyCommand.class);

	final PricerLabel pricerLabel;
	private final CommonServices commonServices;

	IRKeyCommand(PricerLabel pricerLabel, CommonServices commonServices) {
		this.pricerLabel = pricerLabel;
		this.commonServices = commonServices;
	}

	/**
	 * Recharge time comes from the device capability of the label's driver type. Each button frame
	 * goes into its own single-frame chain, so the chains follow the order of the button
	 * configuration. The cast requires the factory to return D1 request data for this request.
	 */
	private PLFTRequest getTransmissionRequest(PLRequest plRequest) {
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,
				commonServices.getDevCap().getDriverType(pricerLabel.getBarcode()).getRechargeTime());
		FrameChainList frameset = new FrameChainList();
		List<Frame> dataFrameList = generateDataFrameList(plftRequest);
		for (Frame f : dataFrameList) {
			frameset.add(Collections.singletonList(f));
		}
		((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);
		return plftRequest;
	}

	protected abstract byte[] getBtnFrameContent(IRKeyButtonEntry btn);

	private List<Frame> generateDataFrameList(PLFTRequest plftRequest) {
		List<Frame> dataFrameList = new ArrayList<>();
		for (IRKeyButtonEntry btn : commonServices.getConfigService().getIRKeyConfig()) {
			// Default page control byte. For low-power buttons bit 6 is cleared, giving 0b10001000
			// instead of 0b11001000.
			byte pageCtr = (byte) 0b11001000;
			if (btn.isLowPower()) {
				pageCtr = (byte) 0b10001000;
			}
			byte[] irKeyBCFrame = getBtnFrameContent(btn);
			// The register id is 16 minus the button number, so button 0 targets 0x10 and button
			// 15 targets 0x01. The same id is also set as the frame's target register below.
			Frame frame = new Frame(PLFrameSpecification.createLDPageFrame(pricerLabel.getBarcode().getPLId(), IRKeyFrameGenerator.PROTOCOL_ID,
					IRKeyFrameGenerator.getIRKeyButtonRegisterId(btn), pricerLabel.getAccessCodeForTransmission(), irKeyBCFrame,
					(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, pageCtr, PLDBManager.getSingletonX().getSystemKeyCode(), (byte) 0));
			frame.setTargetRegister(IRKeyFrameGenerator.getIRKeyButtonRegisterId(btn));
			frame.setPlftRequest(plftRequest);
			dataFrameList.add(frame);
		}

		return dataFrameList;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException {
		log.debug("L43137 : {} System processing {} request for IR-Key", pricerLabel.getBarcode(), plRequest.getRequestType());
		PLFTRequest plftRequest = getTransmissionRequest(plRequest);
		// Fails without sending when the filled request reports nothing to transmit. Otherwise the
		// request is queued and the command waits for a response. A failure to queue propagates as
		// TransmissionRequestAddException.
		if (!((plftRequest.getData(null)).haveDataToTransmit())) {
			log.warn("L65335 : {} No IRKey configuration, unable to link IRKEY", pricerLabel.getBarcode());
			return CommandState.FAILED;
		}else{
			commonServices.getTransmissionRequestService().addForTransmission(plftRequest);
			log.debug("L43138 : {} Frame For  {} for IR-Key sent to PLFT subsystem", pricerLabel.getBarcode(), plRequest.getRequestType());
			return CommandState.WAITING_FOR_RESPONSE;
		}
	}

}
