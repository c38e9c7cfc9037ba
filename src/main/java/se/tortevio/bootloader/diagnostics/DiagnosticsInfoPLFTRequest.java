/*
 * Holds a serializable diagnostic snapshot of one PLFT request, with Lombok's @Data supplying
 * getters, setters, equals, hashCode and toString over all fields. It is built either from the
 * request's scalar values and flags or with only an error text, and the nested plRequest and
 * plftRequestData parts are attached afterwards through their setters.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;
import se.tortevio.plframetransmission.request.PLFTRequestState;

@Data
public class DiagnosticsInfoPLFTRequest implements Serializable {

    private long id;
    private DiagnosticsInfoTime lastTransmitTime;
    private DiagnosticsInfoTime nextTransmitTime;
    private int minimumTransmitInterval;
    private PLFTRequestState state;
    private int idHashCodeStateLock;
    private boolean usesArbitraryDataGeneration;
    private String subcell;
    private String viewInfo;
    private boolean armed;
    private int numberOfTransmissions;
    private int idHashCodeRegistrationLock;
    /**
     * Neither constructor sets this field, so it stays null until its setter is called.
     */
    private DiagnosticsInfoPLRequest plRequest;
    private DiagnosticsInfoPLFTRequestData plftRequestData;
    /**
     * Only the single-argument constructor sets this field; the full constructor leaves it null.
     */
    private String nullPtrErrorInfo;

    public DiagnosticsInfoPLFTRequest(long id, DiagnosticsInfoTime lastTransmitTime, DiagnosticsInfoTime nextTransmitTime,
                                      int minimumTransmitInterval, PLFTRequestState state, int idHashCodeStateLock,
                                      boolean usesArbitraryDataGeneration, String subcell, String viewInfo, boolean armed,
                                      int numberOfTransmissions, int idHashCodeRegistrationLock) {
        this.id = id;
        this.lastTransmitTime = lastTransmitTime;
        this.nextTransmitTime = nextTransmitTime;
        this.minimumTransmitInterval = minimumTransmitInterval;
        this.state = state;
        this.idHashCodeStateLock = idHashCodeStateLock;
        this.usesArbitraryDataGeneration = usesArbitraryDataGeneration;
        this.subcell = subcell;
        this.viewInfo = viewInfo;
        this.armed = armed;
        this.numberOfTransmissions = numberOfTransmissions;
        this.idHashCodeRegistrationLock = idHashCodeRegistrationLock;
    }

    /**
     * Every other field keeps its default here: 0 for id and the ints, false for the flags, and
     * null for the times, state, strings and nested parts.
     */
    public DiagnosticsInfoPLFTRequest(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

}
