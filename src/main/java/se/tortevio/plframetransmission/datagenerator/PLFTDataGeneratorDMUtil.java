/*
 * Static helpers that build DM frames. One builds a set base page frame addressed to the request's
 * label. The other builds the load-data frames that carry a compressed image. Image data is cut
 * into slices no longer than both the driver's supported frame length for the label and the base
 * station's maximum frame size, and each slice is prefixed with a two-byte sequence number
 * counting from 0.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;

public class PLFTDataGeneratorDMUtil {

	private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMUtil.class);

	/**
	 * Builds the set-base-page payload from page, key code, always-update flag and used registers,
	 * with the last flag false. It then wraps the payload in a frame for the request's PL id, its
	 * protocol code and the given access code.
	 */
	public static Frame getSetBasePageFrame(short accessCodeForTransmission, int page, int keyCode,
			boolean isAlwaysUpdate, Set<Byte> usedRegs, PLFTRequest plftRequest) {
		byte[] dataFrame = DMPLFrameSpecification.getSingleton().createSetBasePageFrameData(page, keyCode,
				isAlwaysUpdate, usedRegs, false);

		return new Frame(DMPLFrameSpecification.getSingleton().createSetBasePageFrame(plftRequest.getBarcode().getPLId(),
				plftRequest.getActiveProtocol().getProtocolCode(), accessCodeForTransmission, dataFrame));
	}

	public static List<byte[]> generateDataFrames(PLFTRequest plftRequest, BitArrayImage compressedImage,
			BasestationTypes bsType) {
		// The slice length is the smaller of the driver and base station limits. For example, 40
		// and 32 give 32.
		List<byte[]> dataFrames = createDataFrame(compressedImage, getMaximumSupportedDataFrameLength(
				plftRequest.getPlRequest().getDriver().getSupportedFrameLength(plftRequest.getBarcode()), bsType));
		if (!(dataFrames.isEmpty()) && dataFrames.get(0) != null) {
			log.debug("L67226 : {} Frame length used for data part of frame transmission: {}", plftRequest.getBarcode(),
					dataFrames.get(0).length);
		}
		int nFrames = 0;
		byte[] sequence = new byte[2];
		List<byte[]> arrFinalDataFrames = new ArrayList<>();
		for (; nFrames < dataFrames.size(); nFrames++) {
			byte[] abyFrame = dataFrames.get(nFrames);
			// Big-endian frame index. Frame 300 gives the bytes 0x01 and 0x2C.
			sequence[0] = (byte) ((short) nFrames >> 8);
			sequence[1] = (byte) nFrames;
			byte[] abyDMPLFrame = DMPLFrameSpecification.getSingleton().getLoadDataFrame(sequence, abyFrame);
			arrFinalDataFrames.add(abyDMPLFrame);
		}

		return arrFinalDataFrames;
	}

	/**
	 * Caps the label's frame length at the base station's maximum frame size. Equal values return
	 * frameLength.
	 */
	public static int getMaximumSupportedDataFrameLength(int frameLength, BasestationTypes bsType) {

		if (bsType.getMaxFrameSize() < frameLength) {
			return bsType.getMaxFrameSize();
		}

		return frameLength;
	}

	/**
	 * getLength is divided by maxLengthInBytes * 8, so it counts bits, and one slice is always
	 * added. For example, 1000 bits at 32 bytes gives 1000 / 256 + 1 = 4 slices. maxLengthInBytes
	 * must be positive, since zero divides by zero.
	 */
	private static List<byte[]> createDataFrame(BitArrayImage compressedImage, int maxLengthInBytes) {

		// Split the image bytes into frame-sized slices
		int slices = (compressedImage.getLength() / (maxLengthInBytes * 8)) + 1;
		List<byte[]> arrDataFrames = new ArrayList<>(slices);
		byte[] imageData = compressedImage.asByteArray();
		for (int i = 0; i < slices; i++) {
			// copyOfRange pads with zero bytes past the array end, so each slice is exactly
			// maxLengthInBytes long. It throws if a slice starts beyond the array.
			byte[] dataFrame = Arrays.copyOfRange(imageData, i * maxLengthInBytes, (i + 1) * maxLengthInBytes);
			arrDataFrames.add(dataFrame);
		}

		return arrDataFrames;

	}
}
