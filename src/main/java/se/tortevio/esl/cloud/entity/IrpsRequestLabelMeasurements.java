/*
 * Carries one label measurement: the transceiver address, subcell, ack amplitude and loop id.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"trxAddress", "subcell", "amplitude", "loopId"})))
public class IrpsRequestLabelMeasurements {
    private String trxAddress;
    private String subcell;
    private int amplitude;
    private int loopId;
}
