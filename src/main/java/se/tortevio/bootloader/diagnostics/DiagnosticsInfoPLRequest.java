/*
 * Serializable snapshot of one request's state, kept for diagnostics; Lombok @Data generates the
 * getters, setters, equals, hashCode and toString. The full constructor copies every scalar field
 * and the protocol list. The one-argument constructor records only an error-info string and leaves
 * the rest at their defaults. Post-transmission SQL and command data start empty and grow only
 * through the two add methods after construction.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.serverapi.ec.ConfigId;

@Data
public class DiagnosticsInfoPLRequest implements Serializable {

    private String validFrom;

    private boolean ignoreResponse;

    private PLRequestType requestType;

    private String subcell;

    private ConfigId modelId;

    private ValidESLBarcode barcode;

    private RoamStage roamStageOnAck;

    private List<ProtocolSpecification> protocols = new ArrayList<>();

    // Hash code identifying the protocols lock object
    private int idHashCodeProtocolsLock;

    private String initialTask;

    private long id;

    private boolean isPriceChanged;

    private boolean runAsNextCommand;

    private TransmissionPriority priority;

    private boolean priorityRaised;

    private int numBroadcasts;

    // Hash code identifying the delayed-item lock object
    private int idHashCodeItemDelayedLock;

    private List<String> postTransmissionSQLs = new ArrayList<>();

    private Map<String, String> commandData = new HashMap<>();

    private String nullPtrErrorInfo;

    /**
     * Lock identities arrive as int hash codes, so the snapshot holds numbers rather than
     * references to the lock objects.
     */
    public DiagnosticsInfoPLRequest(
            String validFrom,
            boolean ignoreResponse,
            PLRequestType requestType,
            String subcell,
            ConfigId modelId,
            ValidESLBarcode barcode,
            RoamStage roamStageOnAck,
            List<ProtocolSpecification> protocols,
            int idHashCodeProtocolsLock,
            String initialTask,
            long id,
            boolean isPriceChanged,
            boolean runAsNextCommand,
            TransmissionPriority priority,
            boolean priorityRaised,
            int numBroadcasts,
            int idHashCodeItemDelayedLock) {

        this.validFrom = validFrom;
        this.ignoreResponse = ignoreResponse;
        this.requestType = requestType;
        this.subcell = subcell;
        this.modelId = modelId;
        this.barcode = barcode;
        this.roamStageOnAck = roamStageOnAck;

        // A null protocol list leaves this list empty instead of failing. Otherwise the elements
        // are copied into this object's own list, so later changes to the caller's list are not
        // seen here.
        if (protocols != null) {
            this.protocols.addAll(protocols);
        }
        this.idHashCodeProtocolsLock = idHashCodeProtocolsLock;
        this.initialTask = initialTask;
        this.id = id;
        this.isPriceChanged = isPriceChanged;
        this.runAsNextCommand = runAsNextCommand;
        this.priority = priority;
        this.priorityRaised = priorityRaised;
        this.numBroadcasts = numBroadcasts;
        this.idHashCodeItemDelayedLock = idHashCodeItemDelayedLock;

    }

    /**
     * All other fields keep their defaults: null objects, false, zero, and the empty collections
     * from the field initializers.
     */
    public DiagnosticsInfoPLRequest(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

    /**
     * Statements are appended in call order, and duplicates are kept.
     */
    public void addPostTransmissionSQL(String sql) {
        postTransmissionSQLs.add(sql);
    }

    /**
     * Keys are unique: a second call with the same clazz replaces the earlier value.
     */
    public void addCommandData(String clazz, String value) {
        commandData.put(clazz, value);
    }

}
