/*
 * Holds a wakeup sequence: an array of WakeupPart entries plus flash duration and flash delay
 * values, with Lombok @Data adding equals, hashCode and toString over these fields.
 */
package se.tortevio.plframetransmission.scheduling;

import java.beans.ConstructorProperties;
import java.util.Arrays;

import lombok.Data;

@Data
public class WakeupScheme {
    private final WakeupPart[] parts;
    private final int flashDuration;
    private final int flashDelay;


    /**
     * Named constructor parameters let bean-aware deserializers build instances here; the parts
     * array is stored by reference, not copied.
     */
    @ConstructorProperties({"parts", "flashDuration", "flashDelay"})
    public WakeupScheme(WakeupPart[] parts, int flashDuration, int flashDelay) {
        this.parts = parts;
        this.flashDuration = flashDuration;
        this.flashDelay = flashDelay;
    }

    public WakeupPart[] getParts() {
        return parts;
    }

    public int getFlashDuration() {
        return flashDuration;
    }

    public int getFlashDelay() {
        return flashDelay;
    }
}
