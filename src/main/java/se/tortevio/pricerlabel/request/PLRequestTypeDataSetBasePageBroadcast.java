/*
 * Immutable request data holding one flag, alwaysUpdateScreen, which getValue returns boxed
 * through the PLRequestTypeDataAccess contract.
 */
package se.tortevio.pricerlabel.request;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class PLRequestTypeDataSetBasePageBroadcast extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Boolean> {

    @Override
    public Boolean getValue() {
        return alwaysUpdateScreen;
    }

    boolean alwaysUpdateScreen;

}
