/*
 * Immutable input to WakeUpFrameGenerator.getWakeupFrames; Lombok adds getters, equals, hashCode
 * and toString.
 */
package se.tortevio.plframetransmission.scheduling;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.pricerlabel.FlashLedStatsJob;

/**
 * What kind of wake-up to generate, and for a flash wake-up the LED mode (null otherwise).
 */
@Data
public class WakeUpSpecification {
    private final WakeUpFrameGenerator.WakeupType type;
    /**
     * Only flash parts read it, comparing with STRONG; null there gives a flash without the strong
     * setting.
     */
    private final FlashLedStatsJob.LedMode ledMode;

    @ConstructorProperties({"type", "ledMode"})
    public WakeUpSpecification(WakeUpFrameGenerator.WakeupType type, FlashLedStatsJob.LedMode ledMode) {
        this.type = type;
        this.ledMode = ledMode;
    }
}
