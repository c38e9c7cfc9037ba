/*
 * Turns a label's field values into segment bitmaps, one byte array per display register, and
 * wraps them into IR page frames for sending. Subclasses implement generateFramesCollection and
 * use the shared helpers. getFrameData looks each field up in the label type's device file, turns
 * its text into segment bit indexes, and sets them through seBit. convertFrameData then packs the
 * result into bytes. A Base64 string of each bitmap serves as the checksum compared with the
 * request's last sent value, so an unchanged flash mask is not sent again unless generation is
 * forced.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.DeviceFileInfo;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.driver.BooleanField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.DeviceFileImpl;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.serverapi.enums.ViewType;

public abstract class FrameGenerator {
	private static final Logger log = LogManager.getLogger(FrameGenerator.class); 

	/**
	 * Supplies the barcode for every frame this class builds: type id, PL id and access code.
	 */
	protected final PricerLabel pricerLabel;
	protected final ESLConfigurationServiceInternal configService;
	

	public FrameGenerator(PricerLabel pricerLabel,
			ESLConfigurationServiceInternal configService) {
		this.configService = configService;
		this.pricerLabel = pricerLabel;
	}

	public abstract FrameCollectionInfo generateFramesCollection(ESLView pmInfo, PLFTRequest request, ESLFieldData fieldData, FrameGeneratorInfo fgi);

	@Data
	public class FrameCollectionInfo {
		private final List<Frame> frameCollection = new ArrayList<>();
		private boolean addedPriceFrame;
	}

	protected List<Integer> getRegisters(ESLView view) {
		// Byte.intValue sign-extends, so page numbers above 127 come out negative.
		return view.getActualPages().stream().map(Byte::intValue).collect(Collectors.toList());
	}

	/**
	 * Builds the segment bitmap for one register, with one byte-sized int per 8 segments. For
	 * example, 96 segments give 12 entries. A register with no field data yields an all-clear
	 * bitmap. Fields with null text, or whose driver name the device file lacks, are skipped. A
	 * segment generation failure is logged and rethrown as PricerRuntimeException.
	 */
	protected static byte[] getFrameData(ESLFieldData fieldData, DeviceFile devFile, int register, ValidESLBarcode barcode ) {
		log.trace("L65099 : Generating frame data for register: {}" , register);
		int[] frameData = new int[devFile.getSegments() / 8];

		Map<ESLField, ESLFieldData.EslFieldPresentationInfo> fieldDataForRegister = fieldData.getFieldData(register);
		if (fieldDataForRegister == null) {
			log.debug("L65100 : No input data for register.");
		} else {
			for (Map.Entry<ESLField, ESLFieldData.EslFieldPresentationInfo> entry : fieldDataForRegister.entrySet()) {
				ESLField field = entry.getKey();
				String fieldValue = entry.getValue().getText();
				if (fieldValue == null) {
					log.debug("L65298 : Internal debug error. Trying to generate frame for field "+field+", value was null. Recoverable error but should not happen, field gen should not pass this field for transmission.");
					continue;
				}
				if (devFile.getAllDeviceFields().containsKey(field.getDriverFieldName())) {
					DeviceField devField = devFile.getAllDeviceFields().get(field.getDriverFieldName());
					try{

						// Text longer than the field's character count is cut to that count; for
						// example, "12345" on a 4-character field becomes "1234". Boolean fields
						// are passed on unchanged.
						if (fieldValue.length() > devField.getNoOfChars() && !(devField instanceof BooleanField)){
							if (log.isDebugEnabled()) {
								log.debug("L65167 : {} Truncating value <{}> for field <{}>, new value <{}>", barcode, fieldValue, devField.getName().getName(), fieldValue.substring(0, devField.getNoOfChars()));
							}
							fieldValue = fieldValue.substring(0, devField.getNoOfChars());
						}

						List<Integer> bits = devField.getBits(fieldValue, devFile);
						// A null bit list leaves the bitmap unchanged for this field.
						if (bits != null) {
							for (int bit : bits) {
								frameData = seBit(frameData, bit);
							}
						}

					} catch (SegmentDataGenerationException e) {
						log.warn("L65156 : Unable to generate frames for field: {} with value <{}> : {}",field.getDriverFieldName(), fieldValue,
								e.getMessage(), e);

						if(e.getType() == SegmentDataGenerationException.GenerationErrorType.DataTooLong){
							log.warn("L65166 : Internal error: Data too long, truncation did not do what it was supposed to length {}, value {}", devField.getNoOfChars(), fieldValue);
						}

						throw new PricerRuntimeException("Unable to generate frames.");
					}
				}
			}
		}

		return convertFrameData(frameData);
	}

	/**
	 * Every flash field known to the device file has all of its segments set, whatever its text.
	 * The register argument is only logged.
	 */
	private static byte[] getFrameDataForFlashing(ESLFieldData fieldData, DeviceFile devFile, int register) {
		log.trace("L65092 : Generating flash frame data for register: {}" , register);

		int[] frameData = new int[devFile.getSegments() / 8];


		Collection<ESLField> flashFields = fieldData.getFlashFields();

		for(ESLField field:flashFields){
			if (devFile.getAllDeviceFields().containsKey(field.getDriverFieldName())) {
				DeviceField deviceField = devFile.getAllDeviceFields().get(field.getDriverFieldName());
				for(int bit:deviceField.activateAll()){
					frameData = seBit(frameData, bit);
				}
			}
		}

		return convertFrameData(frameData);
	}


	/**
	 * Only the low 8 bits of each entry are kept in the output byte.
	 */
	private static byte[] convertFrameData(int[] frameBits) {
		byte[] frameData = new byte[frameBits.length];

		for (int counter = 0; counter < frameBits.length; counter++) {
			frameData[counter] = (byte) frameBits[counter];
		}

		return frameData;
	}
	
	// Sets the bit for the given segment index; negative indexes are ignored
	private static int[] seBit(int[] frameData, Integer timeOrder) {
		if (timeOrder >= 0) {
			// Segment 13 lands in entry 1, using the mask at position 5 of MASK_VALUES.
			int valueBit = timeOrder / 8;
			int valueMask = DeviceFileImpl.MASK_VALUES[timeOrder % 8];
			frameData[valueBit] |= valueMask;
		}
		return frameData;
	}

	private final static byte[] LINE_END = new byte[0];

	/**
	 * An empty line separator keeps the Base64 string free of line breaks. This string, not the
	 * CRC, is what the flash path compares against the last sent checksum.
	 */
	protected static String calculateChecksumForFrame(byte[] dataframe) {
		return new Base64(100, LINE_END).encodeToString(dataframe);
	}

	/**
	 * Keys one bitmap by each register listed in the field data, using the device file for this
	 * label's type.
	 */
	protected Map<Integer, byte[]> generateDataFrames(ESLFieldData fieldData) {

		DeviceFileInfo dfi = configService.getDeviceFileInfo(pricerLabel.getBarcode().getPLTypeId());
		Map<Integer, byte[]> dataFrames = new HashMap<Integer, byte[]>(fieldData.getRegisters().size());

		for (int register : fieldData.getRegisters()) {
			dataFrames.put(register, getFrameData(fieldData, dfi.getDeviceInstance(), register, pricerLabel.getBarcode()));
		}

		return dataFrames;
	}

	/**
	 * Only PRICE views get a flash frame; other views return pci unchanged. The frame targets the
	 * fixed flash mask register. It is built only when generation is forced or its Base64 differs
	 * from the value last recorded for that register. The new Base64 and CRC are then stored, so a
	 * repeat call with the same flash fields adds no frame.
	 */
	protected FrameCollectionInfo generateFlashFramesCollection(ESLFieldData fieldData, ESLView view, PLFTRequest plftRequest, FrameCollectionInfo pci, FrameGeneratorInfo fgi) {

		if(view.getType() != ViewType.PRICE){
			return pci;
		}
		DeviceFileInfo dfi = configService.getDeviceFileInfo(pricerLabel.getBarcode().getPLTypeId());

		byte flashRegister = ESLType.FLASH_MASK_REGISTER;
		log.debug("D42566 : {} The register id: {}" , pricerLabel.getBarcode(), ESLType.FLASH_MASK_REGISTER);
		
		byte[] dataFrame = getFrameDataForFlashing(fieldData, dfi.getDeviceInstance(), flashRegister);

		if(dataFrame == null){
			return pci;
		}

		String newChecksum = calculateChecksumForFrame(dataFrame);

		if (fgi.isForceFrameGeneration() || !plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class).getLastSentChecksum(flashRegister).equals(newChecksum)) {
			log.debug("A44864 : {} Sending new segment flash state. Flashing: {}", plftRequest::getBarcode, () -> (fieldData.getFlashFields().size() != 0));

			// Unlike the unlink off frame, which passes 49 and key code 0, this frame uses page
			// counter 96 and the system key code. It also carries the flash on and off times from
			// the field data.
			byte pageCtr = (byte) 96;
			byte pageInfo = 0;

			Frame frame = new Frame(PLFrameSpecification.createLDPageFrame(pricerLabel.getBarcode().getPLId(),
					plftRequest.getActiveProtocol().getProtocolCode(),
					flashRegister,
					pricerLabel.getAccessCodeForTransmission(),
					dataFrame,
					(byte) 0,
					(byte) 0,
					(byte) 0,
					(byte) 0,
					(byte) fieldData.getFlashOnTime4Ir(),
					(byte) fieldData.getFlashOffTime4Ir(),
					pageCtr,
					PLDBManager.getSingletonX().getSystemKeyCode(),
					pageInfo));

			frame.setTargetRegister(flashRegister);

			plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class).setNewChecksum(flashRegister, newChecksum, CRCCalcalcator.getChecksum(dataFrame));
			pci.getFrameCollection().add(frame);
			frame.setPlftRequest(plftRequest);
		}
		
		return pci;
	}
}
