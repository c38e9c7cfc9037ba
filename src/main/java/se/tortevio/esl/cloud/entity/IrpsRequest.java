/*
 * Holds one request payload: a fixed format version, the server version, job start and completion
 * times, label, transceiver and subcell collections, fingerprints to remove and a request type.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
        {"serverVersion", "serverJobStartedTimestamp", "serverJobCompletedTimestamp", "labels", "transceivers", "subcells",
                "fingerprintsForRemoval", "requestType"})))
public class IrpsRequest {
    // The field is final and initialized, so Lombok leaves it out of the all-args constructor and
    // gives it a getter but no setter.
    private final String version = "3.0.0";
    private String serverVersion;
    private Long serverJobStartedTimestamp;
    private Long serverJobCompletedTimestamp;
    private Collection<IrpsRequestLabelData> labels;
    private Collection<IrpsRequestTransceiverData> transceivers;
    private Collection<IrpsRequestSubcellData> subcells;
    private Collection<String> fingerprintsForRemoval;
    private IrpsRequestType requestType;
}
