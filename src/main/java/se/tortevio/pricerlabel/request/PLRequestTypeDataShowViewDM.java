/*
 * Immutable request data holding one ConfigId, infoViewId, which both its Lombok getter and
 * getValue for PLRequestTypeDataAccess return.
 */
package se.tortevio.pricerlabel.request;

import lombok.Value;
import lombok.experimental.NonFinal;

import se.tortevio.serverapi.ec.ConfigId;

@Value
@NonFinal
public class PLRequestTypeDataShowViewDM extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<ConfigId> {

    @Override
    public ConfigId getValue() {
        return infoViewId;
    }

    ConfigId infoViewId;

}
