/*
 * Carries the new state to apply to a poster label; connection handling does nothing.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.ESLState;

@Data
public class PLRequestTypeDataPosterStateUpdate extends PLRequestTypeDataNoOp {
    private final ESLState newState;

    @ConstructorProperties({"newState"})
    public PLRequestTypeDataPosterStateUpdate(ESLState newState) {
        this.newState = newState;
    }

}
