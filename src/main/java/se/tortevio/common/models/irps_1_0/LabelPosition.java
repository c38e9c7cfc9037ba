/*
 * A barcode with a nested position made of BigDecimal x and y and an int floor.
 */
package se.tortevio.common.models.irps_1_0;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The calculated position of one label; position is null when none could be calculated.
 */
@Data
@NoArgsConstructor
public class LabelPosition {

    private String barcode;
    private Position position;

    @Data
    @NoArgsConstructor
    public static class Position {
        /**
         * BigDecimal keeps the coordinates exactly as given instead of rounding them to double.
         */
        private BigDecimal x;
        private BigDecimal y;
        private int floor;
    }
}
