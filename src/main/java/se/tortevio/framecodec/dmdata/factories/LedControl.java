/*
 * Holds four LED flags for an image update. ImageFramesFactory reads the control, enable and
 * strong flags, and transmitLed reports whether an LED setting should be sent.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString @EqualsAndHashCode
public class LedControl {
    private final boolean enableLedControl;
    private final boolean enableLed;
    private final boolean strongLed;
    private final boolean forceLedOff;

    /**
     * True when the LED is enabled or forced off; for example, enableLed false with forceLedOff
     * true still returns true.
     */
    public boolean transmitLed() {
        return this.enableLed || this.forceLedOff;
    }

    @ConstructorProperties({"enableLedControl", "enableLed", "strongLed", "forceLedOff"})
    public LedControl(boolean enableLedControl, boolean enableLed, boolean strongLed,
            boolean forceLedOff) {
        this.enableLedControl = enableLedControl;
        this.enableLed = enableLed;
        this.strongLed = strongLed;
        this.forceLedOff = forceLedOff;
    }

    public boolean isEnableLedControl() {
        return this.enableLedControl;
    }

    public boolean isEnableLed() {
        return this.enableLed;
    }

    public boolean isStrongLed() {
        return this.strongLed;
    }

    public boolean isForceLedOff() {
        return this.forceLedOff;
    }
}
