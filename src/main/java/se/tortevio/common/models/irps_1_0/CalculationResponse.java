/*
 * Lombok data class of a status and two lists, the calculated label positions and the labels to
 * measure again.
 */
package se.tortevio.common.models.irps_1_0;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The IR positioning service's answer to a submitted request, read from JSON.
 */
@Data
@NoArgsConstructor
public class CalculationResponse {

    public enum Status {
        PENDING,
        COMPLETED,
        FAILED
    }

    /**
     * The no-args constructor leaves this and both lists null until the JSON sets them.
     */
    private Status status;
    private List<LabelPosition> labelPositions;
    /** Labels the service asks to measure again with a full sweep. */
    private List<LabelMeasurementRequest> redoIrMeasurmement;
}
