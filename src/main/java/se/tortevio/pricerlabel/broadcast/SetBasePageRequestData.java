/*
 * Immutable request data carrying one SetBasePageTransmissionMode. isModeNormal spares callers
 * from comparing it with NORMAL_SET_BASE_PAGE themselves.
 */
package se.tortevio.pricerlabel.broadcast;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.pricerlabel.request.PLRequestTypeDataNoOp;

/**
 * How a set base page broadcast is sent: the normal set base page, or the temporary page used for
 * security.
 */
@Data
public class SetBasePageRequestData extends PLRequestTypeDataNoOp {
    private final SetBasePageTransmissionMode mode;

    @ConstructorProperties({"mode"})
    public SetBasePageRequestData(SetBasePageTransmissionMode mode) {
        this.mode = mode;
    }

    /**
     * Identity comparison suffices for enum constants, and a null mode yields false.
     */
    public boolean isModeNormal() {
        return mode == SetBasePageTransmissionMode.NORMAL_SET_BASE_PAGE;
    }
}
