/*
 * Turns image placement, request settings, LED flags and busy-blink flags into the frames of an
 * image update. Every input is flattened into one PIDataImage, which is wrapped in a single
 * DMIRSourceLDDataPI and returned as a one-element list. Two of the PIDataImage flags come from
 * the driver type, which reports per barcode whether it has the SBP_PACKETINFO and DMPL features.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.framecodec.dmdata.DMIRBase;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;

public final class ImageFramesFactory {

    private ImageFramesFactory() {
    }

    public static List<DMIRBase> getImageUpdate(EslDriverType driverType, ImageInformation imageInfo,
            ImageRequestInformation requestInfo, int magicalSize, ValidESLBarcode barcode,
            LedControl ledControl, BusyBlinkControl busyBlinkControl) {
        List<DMIRBase> result = new ArrayList<>();

        // A fixed true is passed after the strong-LED flag, so callers cannot change that setting.
        PIDataImage piDataImage = new PIDataImage(magicalSize, requestInfo.getCompType(),
                requestInfo.getPage(), imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getXPos(),
                imageInfo.getYPos(), requestInfo.getKeyCode(), requestInfo.isUpdateDisplay(),
                requestInfo.isSetBasePage(), requestInfo.getUsedRegisters(),
                driverType.hasFeature(EslFeature.SBP_PACKETINFO, barcode), ledControl.isEnableLedControl(),
                ledControl.isEnableLed(), ledControl.isStrongLed(), true,
                driverType.hasFeature(EslFeature.DMPL, barcode), busyBlinkControl.isEnableBusyBlinkControl(),
                busyBlinkControl.isEnableBusyBlink());
        result.add(new DMIRSourceLDDataPI(piDataImage));
        return result;
    }
}
