/*
 * A list of measurements and a list of transceiver strings, with Lombok accessors and
 * constructors.
 */
package se.tortevio.common.models.irps_1_0;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The fingerprint state the IR positioning service holds for the store, read from JSON: the
 * labels measured for the fingerprint.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoreFingerprint {

    private List<Measurement> measurements;
    private List<String> transceivers;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Measurement {
        /**
         * Holds a barcode only, so each measurement names a label and carries no other data.
         */
        private String barcode;
    }
}
