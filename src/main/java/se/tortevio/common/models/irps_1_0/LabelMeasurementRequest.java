/*
 * A barcode plus an optional list of subcell names, with Lombok accessors and both constructors.
 */
package se.tortevio.common.models.irps_1_0;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label to measure again; a null or empty subcell list means all subcells.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LabelMeasurementRequest {

    private String barcode;
    private List<String> redoInSubcells;
}
