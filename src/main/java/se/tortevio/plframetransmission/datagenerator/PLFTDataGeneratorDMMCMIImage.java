/*
 * Turns an encoded image into the DM MCMI frame chain that writes it into one register of a label.
 * execute converts the image's bit string into bytes. If they fit within the configured maximum
 * MCMI payload, they go out in one LDDATA_PI frame. Otherwise they are split into an announcing
 * LDDATA_PI frame, numbered LDDATA_DM frames and a closing VERIFY_DM frame. Each frame becomes its
 * own MCMI entry, a keycode frame may follow for price and off views, and the chain is stored on
 * the request's data.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.ConfigInfo;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMMCMIFrameSpecification;
import se.tortevio.serverapi.enums.ViewType;

public class PLFTDataGeneratorDMMCMIImage extends PLFTDataGeneratorBase {

    private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMMCMIImage.class);
    private final PricerLabel pricerLabel;
    private final ESLView view;
    private final ImageTransmissionInfo trsInfo;

    public PLFTDataGeneratorDMMCMIImage(PricerLabel pricerLabel, ESLView view, PLFTRequest plftRequest, ImageTransmissionInfo trsInfo) {
        super(plftRequest);
        this.pricerLabel = pricerLabel;
        this.view = view;
        this.trsInfo = trsInfo;
    }

    @Override
    public void execute(BasestationTypes bsType) {
        // The register id comes from the view's configured source registry and is later cast to a
        // byte, keeping only its low 8 bits.
        final Frame[] dataFrames = getImageFrameData(view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE), trsInfo);
        final FrameChainList frameChainList = createFrameChainList(view, plftRequest.getPLRequestType(), dataFrames);
        plftRequest.getData(null).setFrameChainList(frameChainList);

        log.debug("D43019 : {} FrameChain generated for DMMCMI ", this.pricerLabel.getBarcode());
    }

    private Frame[] getImageFrameData(int registerID, ImageTransmissionInfo trsInfo) {
        // The image's toString() is treated as a string of '0' and '1' characters.
        final byte[] rlcGammaEncodedImageBytes = createImageFrameBytes(trsInfo.getImage().toString());

        final ConfigInfo configInfo = PricerApplicationContextHolder.getBean(ConfigInfo.class);
        Frame[] frames;
        //check does the image can be fit into LDDATA_PI, if not use LDDATA_DM
        if (rlcGammaEncodedImageBytes.length <= configInfo.getMaxMcmiframePayload()) {
            // Single-frame case: the image bytes ride in the PI frame itself and the frame count
            // and size fields are both zero.
            final byte[] LDDataPI = DMMCMIFrameSpecification.getLDDATA_PIFrame(this.pricerLabel.getBarcode().getPLId(), rlcGammaEncodedImageBytes, trsInfo.getInfo().getXPos(), trsInfo.getInfo().getYPos(), trsInfo.getInfo().getHeight(), trsInfo.getInfo().getWidth(), (byte) registerID, (byte) 0, (byte) 0);
            final Frame plFrame = new Frame(LDDataPI);
            frames = new Frame[1];
            frames[0] = plFrame;
        } else {
            frames = getSplitFrames(registerID, trsInfo, rlcGammaEncodedImageBytes);
        }
        return frames;
    }

    private FrameChainList createFrameChainList(ESLView view, PLRequestType requestType, Frame[] dataFrames) {
        final FrameChainList frameChainList = new FrameChainList();
        // Each data frame goes into its own one-element list, so the chain keeps the array order:
        // PI frame, data frames, then the verify frame.
        for (final Frame dataFrame : dataFrames) {
            final List<Frame> frameList = new ArrayList<>();
            frameList.add(dataFrame);
            frameChainList.addMCMI(frameList);
        }

        final ConfigInfo configInfo = PricerApplicationContextHolder.getBean(ConfigInfo.class);
        // The keycode frame, when added, is the last entry; with the switch off or any other view
        // type, none is added.
        if (view.getType() == ViewType.PRICE && configInfo.isKeyCodeSwitch()) {
            // Keycode frame only when the label has a keycode status, or on link and forced update.
            if (this.pricerLabel.getKeyCodeStatus() != 0 || requestType == PLRequestType.LINK || requestType == PLRequestType.FORCED_UPDATE) {
                List<Frame> frameList = new ArrayList<>();
                frameList.add(getKeycodeFrame(PLDBManager.getSingletonX().getSystemKeyCode()));
                log.debug("D42239 : {} Adding Keycode frame to frame chain", this.pricerLabel.getBarcode());
                frameChainList.addMCMI(frameList);
            }
        } else if (view.getType() == ViewType.OFF && configInfo.isKeyCodeSwitch()) {
            List<Frame> frameList = new ArrayList<>();
            // Off views use the fixed keycode 96 in place of the system keycode, with no keycode
            // status or request type check.
            frameList.add(getKeycodeFrame(96));
            log.debug("D43897 : {} Adding Keycode frame to unlink frame chain", this.pricerLabel.getBarcode());
            frameChainList.addMCMI(frameList);
        }
        return frameChainList;
    }

    private byte[] createImageFrameBytes(String rlcGammaEncodedBitString) {
        // Bit strings whose length is not a multiple of 8 are padded on the right with zeros, e.g.
        // 10110 becomes 10110000, which parses to 176 and is stored as the byte -80.
        final int numberOfBitsToPad = rlcGammaEncodedBitString.length() % 8;
        if (numberOfBitsToPad > 0) {
            final StringBuffer bitStringBuffer = new StringBuffer(rlcGammaEncodedBitString);
            for (int i = 0; i < 8 - numberOfBitsToPad; i++) {
                bitStringBuffer.append('0');
            }
            rlcGammaEncodedBitString = bitStringBuffer.toString();
        }

        final int numberOfByteInBitString = rlcGammaEncodedBitString.length() / 8;
        final byte[] byDataFrame = new byte[numberOfByteInBitString];
        int i = 0;
        // Each 8-character group is parsed in base 2, most significant bit first; an empty string
        // gives an empty array, and any character other than 0 or 1 makes Integer.parseInt throw
        // NumberFormatException.
        for (int m = 0; m < rlcGammaEncodedBitString.length(); m += 8) {
            final String eightBitString = rlcGammaEncodedBitString.substring(m, m + 8);
            byDataFrame[i] = (byte) Integer.parseInt(eightBitString, 2);
            i++;
        }
        return byDataFrame;
    }

    private Frame[] getSplitFrames(int registerID, ImageTransmissionInfo trsInfo, byte[] rlcGammaEncodedImageBytes) {

        final int lengthOfRasterBytes = rlcGammaEncodedImageBytes.length;

        // DM MCMI (variable length) : calculate no of frames needed
        final ConfigInfo configInfo = PricerApplicationContextHolder.getBean(ConfigInfo.class);
        final int maxPayloadPerFrame = configInfo.getMaxMcmiframePayload();
        // Ceiling division: with a 100-byte maximum and 250 image bytes, 250 / 100 gives 2 full
        // frames plus a remainder of 50, so 3 LDDATA frames.
        int numberOfLdDataFrames = lengthOfRasterBytes / maxPayloadPerFrame;
        final int lastFrameLength = lengthOfRasterBytes % maxPayloadPerFrame;

        if (lastFrameLength > 0) {
            numberOfLdDataFrames++;
        }

        // The PI frame reports the per-frame size in whole kilobytes rounded up, e.g. a 1500-byte
        // maximum gives 2.
        int maxPayloadPerFrameKb = maxPayloadPerFrame / 1024;
        if (maxPayloadPerFrame % 1024 > 0) {
            maxPayloadPerFrameKb++;
        }
        // Create LDData PI frame announcing the following LDDATA frames
        final byte[] LDDataPI = DMMCMIFrameSpecification.getLDDATA_PIFrame(this.pricerLabel.getBarcode().getPLId(), null, trsInfo.getInfo().getXPos(), trsInfo.getInfo().getYPos(), trsInfo.getInfo().getHeight(), trsInfo.getInfo().getWidth(), (byte) registerID, (byte) numberOfLdDataFrames, (byte) maxPayloadPerFrameKb);
        final Frame ldDataPIFrame = new Frame(LDDataPI);

        // Two extra slots: index 0 for the PI frame and the last index for the verify frame, so 3
        // data frames give an array of 5.
        final Frame[] frameArray = new Frame[numberOfLdDataFrames + 2];
        frameArray[0] = ldDataPIFrame;

        for (int i = 0; i < numberOfLdDataFrames; i++) {
            byte[] rasterBytes;
            // Only the last frame is shortened, and only when there is a remainder; for 250 bytes
            // with a 100-byte maximum it copies bytes 200 to 249.
            if (lastFrameLength > 0 && i == numberOfLdDataFrames - 1) {
                rasterBytes = new byte[lastFrameLength];
            } else {
                rasterBytes = new byte[maxPayloadPerFrame];
            }
            System.arraycopy(rlcGammaEncodedImageBytes, i * maxPayloadPerFrame, rasterBytes, 0, rasterBytes.length);

            final byte[] LDDataDM = DMMCMIFrameSpecification.getLDDATA_DMFrame(this.pricerLabel.getBarcode().getPLId(), rasterBytes, (byte) i, (byte) 0);
            frameArray[i + 1] = new Frame(LDDataDM);
        }

        byte[] verifyDm = DMMCMIFrameSpecification.getVERIFY_DMFrame(this.pricerLabel.getBarcode().getPLId(), (byte) 0);
        frameArray[numberOfLdDataFrames + 1] = new Frame(verifyDm);

        log.debug("D43738 : {} Split Frame created with: {} LDDATA frames", this.pricerLabel.getBarcode(), numberOfLdDataFrames);
        return frameArray;
    }

    private Frame getKeycodeFrame(int keyCode) {
        final byte[] frameBytes = DMMCMIFrameSpecification.getLDKEY_DMFrame(this.pricerLabel.getBarcode().getPLId(), keyCode);
        return new Frame(frameBytes);
    }

    @Override
    public boolean haveDataToTransmitt() {
        // Only an image of non-zero length counts as data to transmit.
        if (this.trsInfo.getImage().getLength() > 0) {
            return true;
        }
        return false;
    }

}
