/*
 * Immutable request data of a Long id and an active flag; Lombok @Data adds getId, isActive,
 * equals and hashCode.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataVerifyLed extends PLRequestTypeDataNoOp {
    private final Long id;
    private final boolean active;

    @ConstructorProperties({"id", "active"})
    public PLRequestTypeDataVerifyLed(Long id, boolean active) {
        this.id = id;
        this.active = active;
    }
}
