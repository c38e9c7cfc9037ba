/*
 * Checks whether a dot-matrix label's stored image matches a given or cached image by sending a
 * CRC-16 of the image's packed bit planes. processRequest computes the CRC and sends it flagged
 * OK, storing the CRC and flag as command data. processResponse reads that stored state back to
 * pick the second step: after the OK round it either reports NOT_OK or resends flagged NOT_OK. The
 * outcome of the second round decides the final state written to the checksum service. setEslModel
 * must supply the model before a page of -2 is resolved.
 */
package se.tortevio.pricerlabel.d1dm;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.ConstructorProperties;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Value;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorFactory;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.dm.DMRegistrySource;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataChecksum;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class VerifyChecksumCommandD1DM extends AbstractCommand implements NeedsModelInfo {
	private static final Logger log = LogManager.getLogger(VerifyChecksumCommandD1DM.class);
	/**
	 * Injected through setEslModel and read only when the requested page is -2.
	 */
	private ESLModel model;

	public VerifyChecksumCommandD1DM(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	private byte getActualPage(PLRequest plRequest) {
		byte page = plRequest.getCommandData(PLRequestTypeDataChecksum.class).getPage();

		// -2 means the register of the current price view
		if (page == -2) {
			// Only the first price view of the model is used to find the current price register.
			ESLView view = model.getPriceViews().get(0);
			page = new DMRegistrySource(DMRegistrySource.PriceRegister.USE_CURRENT_PRICE, pricerLabel, commonServices.getConfigService()).getESLRegister(view);
		}
		return page;
	}

	@Override
	public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException, DoneProcessNextException {
		byte page = getActualPage(plRequest);
		// The page is resolved before this check, so a page of -2 still needs the model even for
		// non-DM labels.
		if (getDriverType().getDisplayType() != EslDisplayType.DM) {
			throw new IllegalArgumentException("Only DM Supported yet!");
		}

		BufferedImage image = plRequest.getCommandData(PLRequestTypeDataChecksum.class).getImage();

		// Falls back to the last image stored as OK for this barcode and resolved page.
		if (image == null) {
			image = commonServices.getImageService().readLatestOKImage(getBarcode(), page);
		}

		if (image == null) {
			// Neither source has an image, so the state is reported and nothing is transmitted.
			reportStatus(plRequest, ChecksumState.NO_IMAGE_PROVIDED_AND_NO_IMAGE_IN_CACHE);
			return CommandState.DONE_PROCESS_NEXT;
		}

		byte[] checksum = checksumCalc(image);
		// CRC-16-CCITT over the whole packed array, whose length depends on whether any mid-tone
		// pixel was found.
		int co_crc = CRCCalcalcator.crc16_ccitt(checksum, checksum.length);
		log.debug("L44598 : {} Checksum : {}", getBarcode(), co_crc);
		sendRequest(plRequest, CRC_TRANS_TYPE.OK , co_crc, page);
		return CommandState.WAITING_FOR_RESPONSE;
	}

	/**
	 * Marks which round a transmission belongs to: OK for the first send from processRequest,
	 * NOT_OK for the resend from processResponse.
	 */
	private enum CRC_TRANS_TYPE {
		OK,
		NOT_OK,

	}
	@Override
	public CommandState processResponse(PLFTResponse plftResponse) throws ESLFailStateException, TransmissionRequestAddException, DoneProcessNextException {
		byte page = getActualPage( plftResponse.getPlRequest() );
		// Cleared as it is read, so the resend below stores fresh data; PLRequestTypeDataChecksum
		// stays on the request for reportStatus.
		PLRequestTypeDataCRC data = plftResponse.getPlRequest().getCommandDataAndClear(PLRequestTypeDataCRC.class);
		CRC_TRANS_TYPE crcType = data.getCrcType();
		if (crcType == CRC_TRANS_TYPE.OK) {
			if (plftResponse.isRoaming()) {
				reportStatus(plftResponse.getPlRequest(), ChecksumState.NOT_OK);
				return CommandState.DONE_PROCESS_NEXT; // Dont wait for response
			}
			// Same CRC and page, now flagged NOT_OK; the next response lands in the final branch
			// below.
			sendRequest(plftResponse.getPlRequest(), CRC_TRANS_TYPE.NOT_OK, data.getCrc(), page);
			return CommandState.WAITING_FOR_RESPONSE;
		}
		if (plftResponse.isRoaming()) {
			reportStatus(plftResponse.getPlRequest(), ChecksumState.OK);
		} else {
			reportStatus(plftResponse.getPlRequest(), ChecksumState.NOT_OK);
		}
		return CommandState.DONE_PROCESS_NEXT;
	}

	/**
	 * Immutable record of one round's flag and CRC, so the resend reuses the exact CRC without
	 * recomputing the image.
	 */
	@Value
	private static class PLRequestTypeDataCRC extends PLRequestTypeDataNoOp {
		private final CRC_TRANS_TYPE crcType;
		private final int crc;

		@ConstructorProperties({"crcType", "crc"})
		public PLRequestTypeDataCRC(CRC_TRANS_TYPE crcType, int crc) {
			this.crcType = crcType;
			this.crc = crc;
		}

	}

	private void sendRequest(PLRequest plRequest, CRC_TRANS_TYPE crcType, int crc, byte page) throws TransmissionRequestAddException {

		// The data generator receives the CRC, a flag that is true only for the OK round, and the
		// page widened to short.
		PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest, getRechargeTime());
		PLFTDataGenerator dataGenerator = PLFTDataGeneratorFactory.getChecksumTransmissionGenerator(plftRequest, crc, (crcType == CRC_TRANS_TYPE.OK), (short) page);
		plftRequest.getData(null).setDataGenerator(dataGenerator);
		// Store state so we know what to do when we get the response
		plRequest.setCommandData( new PLRequestTypeDataCRC(crcType, crc));
		// Queued only after the CRC data is stored, so it is already on the request when the
		// response is handled.
		addForTransmission(plftRequest);
	}


	private void reportStatus(PLRequest plRequest, ChecksumState state) {
		// Reports against the id held in the original PLRequestTypeDataChecksum, which
		// processResponse does not clear.
		PLRequestTypeDataChecksum data = plRequest.getCommandData(PLRequestTypeDataChecksum.class);
		commonServices.getChecksumService().setState(data.getId(), state);
	}

	// if the total width is not divisible by 8 we must possibly adjust the data size and locations.
	private int getAdjustment(int width) {
		// Padding bits needed to reach a multiple of 8: width 250 gives 250 % 8 = 2 and 8 - 2 = 6;
		// width 256 gives 8, which is mapped to 0.
		int adjWidth = 8 - (width % 8);
		return adjWidth == 8 ? 0 : adjWidth;
	}

	private byte[] checksumCalc(BufferedImage image) {
		// Generate two arrays of bits, first is the black bits, second is the color
		// if no colors we send the black part.
		int adjustment = getAdjustment(image.getWidth());
		int adjustedWidth = (image.getWidth() + adjustment);

		// Two planes of adjustedWidth × height bits each. For 250×122 the width pads to 256, so
		// each plane has 31232 bits (3904 bytes) and the second starts at colorOffset 31232.
		BitArrayImage bitArray = new BitArrayImage(adjustedWidth * image.getHeight() * 2);
		int colorOffset = adjustedWidth * image.getHeight();

		// Compared against the sum of the three channels, which ranges over 0–765.
		int threshold = 10;

		boolean hasColor = false;
		int pixelIx = 0;
		final int[] rgb = new int[image.getWidth()];
		for (int y = 0; y < image.getHeight(); y++) {
			// Reads one row at a time into the reused buffer.
			image.getRGB(0, y, image.getWidth(), 1, rgb, 0, image.getWidth());

			for (int x = 0; x < image.getWidth(); x++) {
				Color color = new Color(rgb[x]);
				int pixelValue = color.getGreen() + color.getRed() + color.getBlue();

				// Sum ≥ 755 (near white) sets both planes; sum ≤ 10 (near black) sets only the
				// second plane; anything between sets only the first plane and counts as color.
				if (pixelValue >= (255 * 3) - threshold) {
					bitArray.setBit(pixelIx);
					bitArray.setBit(pixelIx + colorOffset);
				} else if (pixelValue <= threshold) {
					bitArray.setBit(pixelIx + colorOffset);
				} else {
					bitArray.setBit(pixelIx);
					hasColor = true;
				}
				pixelIx += 1;
			}
			// Skips the padding bits, so every row starts on a byte boundary in both planes.
			pixelIx += adjustment;
		}

		if (hasColor) {
			return bitArray.asByteArray();
		} else {
			byte[] bytes = bitArray.asByteArray();
			// With no mid-tone pixel only the first half of the bytes is kept; for 250×122 that is
			// 3904 of 7808 bytes.
			return Arrays.copyOf(bytes, bytes.length / 2);
		}
	}

	/**
	 * Supplies the model read by getActualPage; until it is set, a page of -2 cannot be resolved.
	 */
	@Override
	public void setEslModel(ESLModel model) {
		this.model = model;
	}
}
