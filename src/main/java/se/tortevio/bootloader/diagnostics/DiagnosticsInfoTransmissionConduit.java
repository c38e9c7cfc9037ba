/*
 * Serializable snapshot of one transmission conduit's state: the protocol, five int hash values,
 * flow-control flags, priority settings, a recalculation time and request snapshots. The full
 * constructor sets every scalar field, and drained requests are then appended one at a time
 * through addDrainedRequest. The undrainedRequests map, keyed by TransmissionPriority, is reached
 * only through the Lombok accessors. The one-string constructor sets only nullPtrErrorInfo, so
 * numbers stay zero, flags stay false, references stay null and both collections stay empty.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

@Data
@EqualsAndHashCode
public class DiagnosticsInfoTransmissionConduit implements Serializable {

    private String protocol;

    private int idHashFaStatsRWL;
    private int idHashFaStatsR;
    private int idHashFaStatsW;
    private int idHashRequestsLock;
    private int idHashNewRequestsAddedDuringSleep;

    private boolean fcInterrupt;
    private boolean fcAddHigherRequests;
    private TransmissionPriority currentLeastPrioTransmission;
    private TransmissionPriority drainToPrio;

    private boolean needsTransmission;
    private TransmissionPriority prio;
    /**
     * May be null; the constructor stores whatever it is given without checks.
     */
    private DiagnosticsInfoTime needsRecalcAt;

    /**
     * Both collections start empty, never null, so adding works after either constructor. Their
     * contents take part in the generated equals and hashCode, so changing them also changes the
     * hash.
     */
    private List<DiagnosticsInfoPLFTRequest> drainedRequests = new ArrayList<>();
    private Map<TransmissionPriority, List<DiagnosticsInfoPLFTRequest>> undrainedRequests = new HashMap<>();

    /**
     * No constructor sets this; it is written only through the generated setter.
     */
    private String prioErrorInfo;
    private String nullPtrErrorInfo;

    public DiagnosticsInfoTransmissionConduit(String protocol,
                                              int idHashFaStatsRWL,
                                              int idHashFaStatsR,
                                              int idHashFaStatsW,
                                              int idHashRequestsLock,
                                              int idHashNewRequestsAddedDuringSleep,
                                              boolean fcInterrupt,
                                              boolean fcAddHigherRequests,
                                              TransmissionPriority currentLeastPrioTransmission,
                                              TransmissionPriority drainToPrio,
                                              boolean needsTransmission,
                                              TransmissionPriority prio,
                                              DiagnosticsInfoTime needsRecalcAt) {
        this.protocol = protocol;
        this.idHashFaStatsRWL = idHashFaStatsRWL;
        this.idHashFaStatsR = idHashFaStatsR;
        this.idHashFaStatsW = idHashFaStatsW;
        this.idHashRequestsLock = idHashRequestsLock;
        this.idHashNewRequestsAddedDuringSleep = idHashNewRequestsAddedDuringSleep;
        this.fcInterrupt = fcInterrupt;
        this.fcAddHigherRequests = fcAddHigherRequests;
        this.currentLeastPrioTransmission = currentLeastPrioTransmission;
        this.drainToPrio = drainToPrio;
        this.needsTransmission = needsTransmission;
        this.prio = prio;
        this.needsRecalcAt = needsRecalcAt;
    }

    public DiagnosticsInfoTransmissionConduit(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Appends in call order and keeps duplicates, because the backing list is an ArrayList.
     */
    public void addDrainedRequest(DiagnosticsInfoPLFTRequest requests) {
        drainedRequests.add(requests);
    }

}
