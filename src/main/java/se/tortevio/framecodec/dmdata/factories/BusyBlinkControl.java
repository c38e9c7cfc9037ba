/*
 * Holds two busy-blink flags that ImageFramesFactory passes unchanged into the image data it
 * builds: whether busy-blink control is enabled and whether the blink itself is enabled.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString @EqualsAndHashCode
public class BusyBlinkControl {
    private final boolean enableBusyBlinkControl;
    private final boolean enableBusyBlink;

    /**
     * Maps the constructor parameters to property names, so bean-aware tools can build instances
     * through this constructor.
     */
    @ConstructorProperties({"enableBusyBlinkControl", "enableBusyBlink"})
    public BusyBlinkControl(boolean enableBusyBlinkControl, boolean enableBusyBlink) {
        this.enableBusyBlinkControl = enableBusyBlinkControl;
        this.enableBusyBlink = enableBusyBlink;
    }

    public boolean isEnableBusyBlinkControl() {
        return this.enableBusyBlinkControl;
    }

    public boolean isEnableBusyBlink() {
        return this.enableBusyBlink;
    }
}
