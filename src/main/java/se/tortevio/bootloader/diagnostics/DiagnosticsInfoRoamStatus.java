/*
 * Serializable diagnostic pair of roam level and sweep count, or error text alone.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

@Data
public class DiagnosticsInfoRoamStatus implements Serializable {
    
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private RoamLevel roamLevel;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private int roamSweep;
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String nullPtrErrorInfo;
    
    public DiagnosticsInfoRoamStatus(RoamLevel roamLevel, int roamSweep) {
        this.roamLevel = roamLevel;
        this.roamSweep = roamSweep;
    }
    
    public DiagnosticsInfoRoamStatus(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
    
}
