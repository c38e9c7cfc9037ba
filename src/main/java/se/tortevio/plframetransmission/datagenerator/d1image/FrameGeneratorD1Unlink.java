/*
 * Builds the frame set that unlinks a label. The set holds a load base mode frame for the view's
 * config register, a load 2-byte frame, and an LD page frame with that register's segment data.
 * When the label validates as having the flashing LED feature, an LED-off frame is added too. The
 * request, view and field data are fixed at construction and shared by every step. The
 * ACK_REQUIRED_FOR_UNLINK system parameter decides whether these groups become separate chains or
 * one chain.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorD1Led;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceImpl;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;

public class FrameGeneratorD1Unlink extends FrameGenerator {
	private static final Logger log = LogManager.getLogger(FrameGeneratorD1Unlink.class);

	private final PLFTRequest plftRequest;
	
	private final ESLView view;
	private final ESLFieldData fieldData;

	public FrameGeneratorD1Unlink(
			PricerLabel pricerLabel,
			ESLConfigurationServiceInternal configService,
			PLFTRequest plftRequest, ESLView view, ESLFieldData fieldData) {
		super(pricerLabel, configService);
		this.plftRequest = plftRequest;
		this.view = view;
		this.fieldData = fieldData;
	}
	

	/**
	 * Wraps the single off frame in a list and attaches the request to it.
	 */
	private ArrayList<Frame> generateFrameDataForOffRequest() {
		ArrayList<Frame> offDataList = new ArrayList<>();
		Frame frame = generateOffFrame();
		offDataList.add(frame);
		frame.setPlftRequest(plftRequest);
		return offDataList;
	}

	private Frame generateOffFrame() {
		DeviceFileInfo dfi = configService.getDeviceFileInfo(pricerLabel.getBarcode().getPLTypeId());
		
		// The bitmap comes from the config register, which is also the frame's target register and
		// the key used for its stored checksum.
		byte[] dataframe = getFrameData(fieldData, dfi.getDeviceInstance(), view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE), pricerLabel.getBarcode());
		String newChecksum = calculateChecksumForFrame(dataframe);
		
		byte pageCtr = (byte) 49;
		byte pageInfo = 0;

		Frame frame = new Frame(PLFrameSpecification.createLDPageFrame(pricerLabel.getBarcode().getPLId(),
				plftRequest.getActiveProtocol().getProtocolCode(),
				view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
				pricerLabel.getAccessCodeForTransmission(),
				dataframe,
				view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
				view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
				(byte) 0,
				(byte) 0,
				(byte) 0,
				(byte) 0,
				pageCtr,
				0,
				pageInfo));
		int registerNo = view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE);
		frame.setTargetRegister(registerNo);
		
		// Records the Base64 string and CRC under the config register, so later checksum
		// comparisons treat this data as last sent.
		plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class).setNewChecksum(registerNo, newChecksum, CRCCalcalcator.getChecksum(dataframe));
		return frame;
	}

	/**
	 * Frames are built in this order: base mode, 2-byte load, optional LED off, then off data. The
	 * LED-off request data is set on the PL request only after the feature validation passes. With
	 * ACK required, the base mode, 2-byte and off data lists become separate chains with the
	 * protocol mask, and the LED-off list is added without it. Otherwise everything goes into one
	 * chain in the order base mode, 2-byte, off data, LED off.
	 */
	FrameChainList createFrameSet() {
		FrameChainList framesetOff = new FrameChainList();
		
		byte protMask = plftRequest.getActiveProtocol().getProtocolMask();
		
		// Flash mode 0 and scroll info 0 make both data bytes zero, so the length byte carries
		// only the register id.
		Frame ldbModeFrame = createLoadBaseModeFrame((byte) 0, view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE), (byte) 0);
		ldbModeFrame.setPlftRequest(plftRequest);
		ArrayList<Frame> ldbList = new ArrayList<>();
		ldbList.add(ldbModeFrame);
		
		Frame ld2Byteframe = getLD2byte();
		ArrayList<Frame> ld2ByteframeCollection = new ArrayList<>();
		ld2Byteframe.setPlftRequest(plftRequest);
		ld2ByteframeCollection.add(ld2Byteframe);

		ValidationData data = new ValidationData(pricerLabel.getBarcode(), EnumSet.of(ValidationOperations.FEATURES), EnumSet.of(EslFeature.FLASHING_LED));
		List<Frame> ledOffFrame = null;

		if(PricerLabelValidationServiceImpl.getSingleton().validate(data).isValidated()) {
			ledOffFrame = new ArrayList<>();
			PLRequestTypeDataLEDOff requestData = new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(pricerLabel.getBarcode()));
			ledOffFrame.add(PLFTDataGeneratorD1Led.getFlashLedFrame(plftRequest, 0, requestData));
			plftRequest.getPlRequest().setCommandData(requestData);
		}

		ArrayList<Frame> offdatalist = generateFrameDataForOffRequest();
		
		if (isAckRequiredForUnlink()) {
			framesetOff.add(ldbList, protMask);
			framesetOff.add(ld2ByteframeCollection, protMask);
			framesetOff.add(offdatalist, protMask);
			if(ledOffFrame != null) {
				framesetOff.add(ledOffFrame);
			}
		} else {
			ArrayList<Frame> singleChainForUnlink  = new ArrayList<>();
			singleChainForUnlink.addAll(ldbList);
			singleChainForUnlink.addAll(ld2ByteframeCollection);
			singleChainForUnlink.addAll(offdatalist);
			if(ledOffFrame != null) {
				singleChainForUnlink.addAll(ledOffFrame);
			}
			framesetOff.add(singleChainForUnlink, protMask);
		}
		return framesetOff;
	}

	private Frame getLD2byte() {
		return new Frame(PLFrameSpecification.createLoad2ByteFrame(
				pricerLabel.getBarcode().getPLId(), 
				plftRequest.getActiveProtocol().getProtocolCode(),
				pricerLabel.getAccessCodeForTransmission(),
				(short) 96),FrameType.LD2BYTE_FRAME);
	}
	
	private Frame createLoadBaseModeFrame(byte newFlashmode, byte baseModeRegisterId, byte scrollInfo) {
		byte[] data = generateDataForPLFTLoadBaseModeRequest(newFlashmode);
		byte length = (byte) generateLengthForPLFTLoadBaseModeRequest(baseModeRegisterId, scrollInfo);
		return new Frame(PLFrameSpecification.createLoadBaseModeFrame(plftRequest.getActiveProtocol().getProtocolCode(),
				pricerLabel.getAccessCodeForTransmission(),
				pricerLabel.getBarcode().getPLId(),
				data,
				length),FrameType.LDBMODE_FRAME);
	}
	

	private int generateLengthForPLFTLoadBaseModeRequest(byte baseModeRegisterId, byte scrollInfo) {
		// The register id goes to bit 3 and up, and scroll info is shifted left by one. For
		// example, register 2 with scroll info 1 gives 16 | 2 = 18. The caller casts the result to
		// byte, so register ids of 32 or more lose their high bits.
		int length = (baseModeRegisterId << 3);
		int staticOrScrolling = (scrollInfo << 1);
		length = length | staticOrScrolling;
		return length;
	}


	// First byte: flash mode shifted up one bit, start page for the push button in the lowest bit
	private byte[] generateDataForPLFTLoadBaseModeRequest(byte newFlashmode) {
		byte[] data = new byte[2];
		// Flash mode 3 gives a first byte of 6; the second byte is always 0.
		int temp = (newFlashmode << 1);
		byte startPageForPushButton = 0;
		temp = (temp | startPageForPushButton);
		data[0] = (byte) temp;
		data[1] = 0;
		return data;
	}


	private boolean isAckRequiredForUnlink() {
		// The value is read from the system parameters bean on each call, so a change applies to
		// the next frame set built.
		return PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getBoolean(
				SystemParameters.ACK_REQUIRED_FOR_UNLINK);
	}


	/**
	 * Always returns an empty collection with no frames; createFrameSet builds this class's
	 * frames.
	 */
	@Override
	public FrameCollectionInfo generateFramesCollection(ESLView view,
			PLFTRequest plftRequestPrice, ESLFieldData fieldData,
			FrameGeneratorInfo fgi) {
		return new FrameCollectionInfo();
	}

}
