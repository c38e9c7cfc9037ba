/*
 * Builds LD DATA frames for a view. The field data is split into data blocks per register, and
 * each register listed for the view gets one 34-bit frame unless its checksum matches the last one
 * sent while the label was OK. PRICE views then go through the inherited flash frame handling.
 * Each generated frame records its new checksum in the request's D1 checksum map and is tied back
 * to the request.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.commons.util.ByteCharConvUtil;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.configpojo.FlashModes;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Frame generator, for transmission of 34-bit LD DATA frames.
 */
public class FrameGeneratorLDData extends FrameGenerator {

    private static final Logger log = LogManager.getLogger(FrameGeneratorLDData.class);

    public FrameGeneratorLDData(PricerLabel pricerLabel, ESLConfigurationServiceInternal configService) {
        super(pricerLabel, configService);
    }

    @Override
    public FrameGenerator.FrameCollectionInfo generateFramesCollection(ESLView view, PLFTRequest plftRequestPrice, ESLFieldData fieldData, FrameGeneratorInfo fgi) {
        FrameGenerator.FrameCollectionInfo pci = new FrameGenerator.FrameCollectionInfo();

        Optional<Frame> frame;
        Map<Integer, byte[]> dataframes = generateDataFrames(fieldData);

        List<Integer> registers = getRegisters(view);
        for (Integer registerNo : registers) {
            log.debug("D42548 : {} The register id is {}", plftRequestPrice.getBarcode(), registerNo);
            // Registers with no data block are skipped without logging.
            byte[] dataFrame = dataframes.get(registerNo);
            if (dataFrame == null) {
                continue;
            }
            // forceGeneration is false here, so unchanged registers are left out when the label's
            // last state is OK.
            frame = generateData34BitFrame(registerNo, dataFrame, false, view, plftRequestPrice, fieldData);
            if (!frame.isPresent()) {
                log.debug("L65155 : {} Data not generated for register: {}", pricerLabel.getBarcode(), registerNo);
            } else {
                // The collection is marked once any price frame is added; the flag stays false if
                // every register was skipped.
                if (view.getType() == ViewType.PRICE) {
                    pci.setAddedPriceFrame(true);
                }
                Frame f = frame.get();
                pci.getFrameCollection().add(f);
                f.setPlftRequest(plftRequestPrice);
            }
        }

        // For PRICE views, the result of generateFlashFramesCollection, given pci and fgi, is
        // returned instead of pci.
        if (view.getType() == ViewType.PRICE) {
            return generateFlashFramesCollection(fieldData, view, plftRequestPrice, pci, fgi);
        }

        return pci;
    }

    /**
     * Flash control byte: 0 for FLASH_OFF or for any non-PRICE view, 7 for FLASH_ANY, and 4 for
     * every other mode. FLASH_OFF is checked first, so it gives 0 even on a PRICE view.
     */
    private byte getFlashModeControl(ESLView view, ESLFieldData fieldData) {
        FlashModes flashMode = fieldData.getFlashMode();
        if (flashMode == FlashModes.FLASH_OFF) {
            return (byte) 0;
        } else if (view.getType() != ViewType.PRICE) {
            return (byte) 0;
        } else if (flashMode == FlashModes.FLASH_ANY) {
            return (byte) 7;
        } else {
            return (byte) 4;
        }
    }

    private Optional<Frame> generateData34BitFrame(int registerNo, byte[] dataframe, boolean forceGeneration, ESLView view, PLFTRequest plftRequest, ESLFieldData fieldData) {
        Optional<Frame> result;

        String newChecksumTemp = calculateChecksumForFrame(dataframe);
        boolean lastEslStateOk = pricerLabel.getLastPlState() == ESLState.OK;

        // Only a label last seen as OK can skip a frame; in any other state every register is
        // resent whatever its checksum.
        if (lastEslStateOk) {
            String oldChecksum = plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class).getLastSentChecksum(registerNo);
            if (oldChecksum.equals(newChecksumTemp) && !forceGeneration) {
                result = Optional.empty();
                return result;
            }
        }

        byte[] data34bitframe = PLFrameSpecification.createLDDataFrame(pricerLabel.getBarcode().getPLId(), plftRequest.getActiveProtocol().getProtocolCode(), registerNo, pricerLabel.getAccessCodeForTransmission(), dataframe, getFlashModeControl(view, fieldData));
        Frame frame = new Frame(data34bitframe);
        frame.setTargetRegister(registerNo);
        // The checksum map gets the new checksum string and an int made from the last two bytes of
        // the encoded frame.
        plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class).setNewChecksum(registerNo, newChecksumTemp, ByteCharConvUtil.convertTwoByteArrayToInt(new byte[]{data34bitframe[data34bitframe.length - 2], data34bitframe[data34bitframe.length - 1]}));

        result = Optional.of(frame);
        return result;
    }

}
