/*
 * Bundles the per-request settings that ImageFramesFactory copies into a PIDataImage: compression
 * type, page, key code, display update, register set and base-page flags. All fields are final, so
 * @Data generates getters but no setters.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.Data;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;

@Data
public class ImageRequestInformation {
    private final PIDataImage.CompressionType compType;
    private final byte page;
    private final short keyCode;
    private final boolean updateDisplay;
    private final Set<Byte> usedRegisters;
    private final boolean isInfoPage;
    private final boolean setBasePage;

    @ConstructorProperties({"compType", "page", "keyCode", "updateDisplay", "usedRegisters",
            "isInfoPage", "setBasePage"})
    public ImageRequestInformation(PIDataImage.CompressionType compType, byte page, short keyCode,
            boolean updateDisplay, Set<Byte> usedRegisters, boolean isInfoPage,
            boolean setBasePage) {
        this.compType = compType;
        this.page = page;
        this.keyCode = keyCode;
        this.updateDisplay = updateDisplay;
        // The set is stored as passed, not copied, so later changes the caller makes to it show
        // through getUsedRegisters.
        this.usedRegisters = usedRegisters;
        this.isInfoPage = isInfoPage;
        this.setBasePage = setBasePage;
    }
}
