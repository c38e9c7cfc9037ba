/*
 * Immutable request data with two flags; Lombok names their getters isAddToKeepAlive and
 * isStrongLed, since both fields are primitive booleans.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataLEDKeepAliveSetup extends PLRequestTypeDataNoOp {
    private final boolean addToKeepAlive;
    private final boolean strongLed;

    @ConstructorProperties({"addToKeepAlive", "strongLed"})
    public PLRequestTypeDataLEDKeepAliveSetup(boolean addToKeepAlive, boolean strongLed) {
        this.addToKeepAlive = addToKeepAlive;
        this.strongLed = strongLed;
    }
}
