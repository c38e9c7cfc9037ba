/*
 * Immutable request data pairing a CHECKSUM outcome with an int checksum; Lombok @Data adds
 * getters and value equality.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataAuditHeavy extends PLRequestTypeDataNoOp {
    private final CHECKSUM type;
    private final int checksum;

    /** Which of the two audit heavy frames was sent. */
    public enum CHECKSUM {
        OK, NOK
    }

    /**
     * The names let bean-style tools build it through this constructor.
     */
    @ConstructorProperties({"type", "checksum"})
    public PLRequestTypeDataAuditHeavy(CHECKSUM type, int checksum) {
        this.type = type;
        this.checksum = checksum;
    }
}
