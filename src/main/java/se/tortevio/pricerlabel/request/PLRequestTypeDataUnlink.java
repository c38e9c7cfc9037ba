/*
 * Immutable request data with three values, whose equals and hashCode also compare fields
 * inherited from PLRequestTypeDataNoOp.
 */
package se.tortevio.pricerlabel.request;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataUnlink extends PLRequestTypeDataNoOp {

    String subcellId;

    boolean forBackoffice;

    /**
     * Boxed, so it can be null.
     */
    Integer linkOrder;

}
