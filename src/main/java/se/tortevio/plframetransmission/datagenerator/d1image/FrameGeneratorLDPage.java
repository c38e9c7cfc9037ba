/*
 * Builds LD PAGE frames for a view. Every register listed for the view that has a data block gets
 * one 34-bit page frame, chained to the next page, and PRICE views are then passed to the
 * inherited flash frame handling. Unlike the LD DATA generator it never compares checksums, so no
 * register is skipped as unchanged, but each frame still stores its new checksum in the request's
 * D1 checksum map.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Frame generator, for transmission of 34-bit LD PAGE frames.
 */
public class FrameGeneratorLDPage extends FrameGenerator {

    private static final Logger log = LogManager.getLogger(FrameGeneratorLDPage.class);

    public FrameGeneratorLDPage(PricerLabel pricerLabel, ESLConfigurationServiceInternal configService) {
        super(pricerLabel, configService);
    }

    @Override
    public FrameGenerator.FrameCollectionInfo generateFramesCollection(ESLView view, PLFTRequest plftRequestPrice, ESLFieldData fieldData, FrameGeneratorInfo fgi) {
        FrameGenerator.FrameCollectionInfo pci = new FrameGenerator.FrameCollectionInfo();
        Map<Integer, byte[]> hmDataFrames = generateDataFrames(fieldData);
        List<Integer> registers = getRegisters(view);

        for (int i = 0; i < registers.size(); i++) {
            Integer registerNo = registers.get(i);
            log.debug("D42564 : {} The register id is {} ", plftRequestPrice.getBarcode(), registerNo);
            byte[] dataFrame = hmDataFrames.get(registerNo);
            // The missing block is logged, and that register gets no frame.
            if (dataFrame == null) {
                log.warn("L65137 : Internal error. Dataframe not generated. Recoverable but no meaningful transmission will be made.");
                continue;
            }
            // The last page points back to the config register, the others to the following page
            byte nextScrollPage = view.getConfigRegister() != null ? view.getConfigRegister().byteValue() : (byte) 0;
            // Index i+1 reads view.getActualPages() in step with registers, and the default is 0
            // when the view has no config register. Example: pages 5, 6 and 7 give 5 pointing to
            // 6, 6 to 7, and 7 to the config register.
            if (i != registers.size() - 1) {
                nextScrollPage = view.getActualPages().get(i + 1);
            }
            Frame frame = generateData34BitFrame(fieldData, registerNo.byteValue(), dataFrame, nextScrollPage, plftRequestPrice);
            pci.getFrameCollection().add(frame);

            if (view.getType() == ViewType.PRICE) {
                pci.setAddedPriceFrame(true);
            }

            frame.setPlftRequest(plftRequestPrice);
        }

        // For PRICE views, the result of generateFlashFramesCollection is returned instead of pci.
        if (view.getType() == ViewType.PRICE) {
            return generateFlashFramesCollection(fieldData, view, plftRequestPrice, pci, fgi);
        }

        return pci;
    }

    /**
     * The frame gets a fixed page control of 0x31 and page info of 0, the scroll time from the
     * field data, the flash mask register and the system key code from the PLDBManager singleton;
     * several other arguments are passed as 0.
     */
    private Frame generateData34BitFrame(ESLFieldData fieldData, byte registerNo, byte[] dataframe, byte nextScrollPage, PLFTRequest plftRequest) {
        String sNewChecksumTemp = calculateChecksumForFrame(dataframe);
        byte pageCtr = (byte) 0x31;
        byte pageInfo = (byte) 0;
        final Frame frame = new Frame(PLFrameSpecification.createLDPageFrame(pricerLabel.getBarcode().getPLId(), plftRequest.getActiveProtocol().getProtocolCode(), registerNo, pricerLabel.getAccessCodeForTransmission(), dataframe, nextScrollPage, (byte) 0, fieldData.getScrollTime4Ir(), (byte) 0, ESLType.FLASH_MASK_REGISTER, (byte) 0, pageCtr, PLDBManager.getSingletonX().getSystemKeyCode(), pageInfo));
        frame.setTargetRegister(registerNo);
        // Here the stored int is CRCCalcalcator's checksum of the raw data block, not bytes taken
        // from the encoded frame.
        plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class).setNewChecksum(registerNo, sNewChecksumTemp, CRCCalcalcator.getChecksum(dataframe));
        return frame;
    }

}
