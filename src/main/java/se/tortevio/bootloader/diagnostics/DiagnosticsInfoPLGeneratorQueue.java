/*
 * Serializable holder that groups DiagnosticsInfoComboRequest lists by TransmissionPriority,
 * alongside an int content hash or an error text. Lombok-generated equals and hashCode compare the
 * whole bucket map, including list contents.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DiagnosticsInfoPLGeneratorQueue implements Serializable {
    private Map<TransmissionPriority, List<DiagnosticsInfoComboRequest>> prioBuckets;
    
    private int idHashCodeContent;

    private String nullPtrErrorInfo;

    {
        // Instance initializers run before either constructor body, so the map is non-null once
        // construction finishes.
        prioBuckets = new HashMap<>();
    }

    /**
     * Leaves nullPtrErrorInfo null.
     */
    public DiagnosticsInfoPLGeneratorQueue (int idHashCodeContent) {
        this.idHashCodeContent = idHashCodeContent;
    }

    /**
     * Leaves idHashCodeContent at 0.
     */
    public DiagnosticsInfoPLGeneratorQueue (String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
    
    /**
     * A second call with the same priority replaces the earlier list. The given list is stored by
     * reference, so later changes to it show through.
     */
    public void addPrioBucket (TransmissionPriority prio, List<DiagnosticsInfoComboRequest> list) {
        this.prioBuckets.put(prio, list);
    }  
}
