/*
 * Holds a serializable diagnostic snapshot of one PLFT request's data, with Lombok's @Data
 * generating accessors, equals, hashCode and toString over all fields. The main constructor copies
 * only scalar values and flags, while frame, frameChainList, frameReadyState, dataGenerator,
 * idHashCodeframeIterPeeked and stateErrorInfo are filled in afterwards through setters.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;
import se.tortevio.plframetransmission.request.PLFTRequestData;

@Data
public class DiagnosticsInfoPLFTRequestData implements Serializable {

    private int idHashCode;
    private boolean requiresFirstFrameResending;
    private boolean firstFrameSent;
    private int currentFrameChainIndex;
    private boolean falseAckAdjusted;
    private int idHashCodeLock;
    private DiagnosticsInfoFrame frame;
    private DiagnosticsInfoFrameChainList frameChainList;
    private int idHashCodeCurrentFrameChain;
    private int idHashCodeframeIterPeeked;
    private boolean toBeRemoved;
    private boolean toBeRetransmitted;
    private PLFTRequestData.FrameReadyState frameReadyState;
    private DiagnosticsInfoDataGenerator dataGenerator;
    /**
     * Neither constructor sets this field, so it stays null unless a caller sets it.
     */
    private String stateErrorInfo;
    private String nullPtrErrorInfo;

    /**
     * Takes nine of the sixteen fields, so nullPtrErrorInfo and the object-valued fields stay null
     * and idHashCodeframeIterPeeked stays 0.
     */
    public DiagnosticsInfoPLFTRequestData(int idHashCode, boolean requiresFirstFrameResending, boolean firstFrameSent,
                                         int currentFrameChainIndex, boolean falseAckAdjusted, int idHashCodeLock,
                                         int idHashCodeCurrentFrameChain, boolean toBeRemoved,
                                         boolean toBeRetransmitted) {
        this.idHashCode = idHashCode;
        this.requiresFirstFrameResending = requiresFirstFrameResending;
        this.firstFrameSent = firstFrameSent;
        this.currentFrameChainIndex = currentFrameChainIndex;
        this.falseAckAdjusted = falseAckAdjusted;
        this.idHashCodeLock = idHashCodeLock;
        this.idHashCodeCurrentFrameChain = idHashCodeCurrentFrameChain;
        this.toBeRemoved = toBeRemoved;
        this.toBeRetransmitted = toBeRetransmitted;
    }

    /**
     * Leaves every other field at its default of 0, false or null.
     */
    public DiagnosticsInfoPLFTRequestData(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo = nullPtrErrorInfo;
    }

}
