/*
 * Serializable diagnostic record of roaming that keeps, per barcode, the registered request and
 * its roam status in two parallel maps filled together by addRoamInfo. The string constructor
 * records only error text over empty maps.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class DiagnosticsInfoRoamArbitrator implements Serializable {
    
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) Map<String, DiagnosticsInfoPLFTRequest> registeredForRoaming = new HashMap<>();
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) Map<String, DiagnosticsInfoRoamStatus> roamStatus = new HashMap<>();
    @Getter(AccessLevel.PUBLIC) @Setter(AccessLevel.PUBLIC) private String nullPtrErrorInfo;
    
    public DiagnosticsInfoRoamArbitrator(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }
    
    /**
     * Writes both maps under the same key, so repeating a barcode replaces its earlier request and
     * status together. HashMap also accepts a null barcode as a key.
     */
    public void addRoamInfo(String barcode, DiagnosticsInfoPLFTRequest request, DiagnosticsInfoRoamStatus status) {
        registeredForRoaming.put(barcode, request);
        roamStatus.put(barcode, status);
    }
}
