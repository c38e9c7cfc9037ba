/*
 * Serializable snapshot of a request queue that groups DiagnosticsInfoPLRequest snapshots into one
 * list per transmission priority. Its two constructors set either a content hash code or an
 * error-info string.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Data
public class DiagnosticsInfoPLRequestQueue implements Serializable {

    private Map<TransmissionPriority, List<DiagnosticsInfoPLRequest>> prioBuckets = new HashMap<>();

    private int idHashCodeContent;

    private String nullPtrErrorInfo;

    public DiagnosticsInfoPLRequestQueue(int idHashCodeContent) {
        this.idHashCodeContent = idHashCodeContent;
    }

    public DiagnosticsInfoPLRequestQueue(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * The caller's list is stored directly, not copied; a repeated priority replaces its previous
     * bucket.
     */
    public void addPrioData(TransmissionPriority prio, List<DiagnosticsInfoPLRequest> list) {
        prioBuckets.put(prio, list);
    }

}
