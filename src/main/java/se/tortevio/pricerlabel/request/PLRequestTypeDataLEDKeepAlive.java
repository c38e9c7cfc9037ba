/*
 * Carries an LED request that also names a set of subcells and a display type. Equality and
 * hashing include the parent's time, flag and statistics job.
 */
package se.tortevio.pricerlabel.request;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.FlashLedStatsJob;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLEDKeepAlive extends PLRequestTypeDataLED {

    private final Set<Subcell> subcells;
    private final EslDisplayType displayType;

    public PLRequestTypeDataLEDKeepAlive(Set<Subcell> subcells, short time, boolean strongLed, FlashLedStatsJob ledStats, EslDisplayType displayType) {
        // The parent takes only the LED values; subcells and display type are stored here.
        super(time, strongLed, ledStats);
        this.subcells = subcells;
        this.displayType = displayType;
    }

}
