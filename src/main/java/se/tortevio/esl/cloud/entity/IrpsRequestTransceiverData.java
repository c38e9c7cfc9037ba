/*
 * Describes one transceiver in a positioning request: ids, hardware and software ids, location,
 * rotation and readiness. It is bound from JSON by property name through the annotated
 * constructor.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "hardwareId", "softwareId", "location", "rotation", "ready"})))
public class IrpsRequestTransceiverData {
    // "basestationName|trxId"
    private String id;
    private String hardwareId;
    private String softwareId;
    private IrpsLocation location;
    private double rotation;
    private boolean ready;
}
