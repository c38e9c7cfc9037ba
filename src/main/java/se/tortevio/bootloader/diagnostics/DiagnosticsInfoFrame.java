/*
 * Carries a serializable diagnostic snapshot of one frame: identifiers, base station response,
 * physical-layer delay, state and transmission flag, or only an error text. Lombok @Data supplies
 * accessors, equals, hashCode and toString over every field.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;
import se.tortevio.infrastructure.basestation.ir.FrameState;

/**
 * Class which holds the information which can be used to establish the reason
 * for a current situation in the BaseStation.
 *
 */
@Data
public class DiagnosticsInfoFrame implements Serializable {

    private int          idHashCode;
    private long         plftRequestId;
    private int          frameId;
    private String       basestationResponse;
    private long         delayAtPhysical;
    private FrameState   state;
    private boolean      transmitted;
    private String       nullPtrErrorInfo;

    /**
     * Fills every field except nullPtrErrorInfo, which stays null; the bsResponse argument is
     * stored in basestationResponse.
     */
    public DiagnosticsInfoFrame(int idHashCode,
            long plftRequestId, int frameId, String bsResponse,
            long delayAtPhysical, FrameState state, boolean transmit) {
        this.idHashCode         = idHashCode;
        this.plftRequestId      = plftRequestId;
        this.frameId            = frameId;
        this.basestationResponse= bsResponse;
        this.delayAtPhysical    = delayAtPhysical;
        this.state              = state;
        this.transmitted        = transmit;
    }

    /**
     * Only the error text is set, so the numbers stay zero, state stays null and transmitted stays
     * false.
     */
    public DiagnosticsInfoFrame(String nullPtrErrorInfo) {
        this.nullPtrErrorInfo   = nullPtrErrorInfo;
    }
}
