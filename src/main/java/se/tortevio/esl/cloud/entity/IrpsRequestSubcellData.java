/*
 * Describes one subcell in a positioning request: its id, whether it is enabled and ready, and its
 * transceivers. It is bound from JSON by property name through the annotated constructor.
 */
package se.tortevio.esl.cloud.entity;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "enabled", "ready", "transceivers"})))
public class IrpsRequestSubcellData {
    private String id;
    private boolean enabled;
    private boolean ready;
    // "basestationName|trxAddress" of each transceiver of the subcell
    private List<String> transceivers;
}
