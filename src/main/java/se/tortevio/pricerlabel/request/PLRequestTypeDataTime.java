/*
 * Request data holding a Long time; getValue exposes it through PLRequestTypeDataAccess and
 * returns null when the boxed time is null.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataTime extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Long> {
    private final Long time;

    @Override
    public Long getValue() {
        return time;
    }

    @ConstructorProperties({"time"})
    public PLRequestTypeDataTime(Long time) {
        this.time = time;
    }
}
