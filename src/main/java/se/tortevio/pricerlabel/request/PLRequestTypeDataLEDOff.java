/*
 * Carries an LED-off request: time 0 maps to code 0, with no strong LED; only the statistics job
 * varies.
 */
package se.tortevio.pricerlabel.request;

import lombok.ToString;
import se.tortevio.pricerlabel.FlashLedStatsJob;

@ToString
public class PLRequestTypeDataLEDOff extends PLRequestTypeDataLED {
    public PLRequestTypeDataLEDOff(FlashLedStatsJob ledStats) {
        super((short)0, false, ledStats);
    }
}
