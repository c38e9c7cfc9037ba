/*
 * Carries one flag for a set-base-page request and exposes it through the generic value accessor.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class PLRequestTypeDataSetBasePage extends PLRequestTypeDataNoOp implements PLRequestTypeDataAccess<Boolean> {
    private final boolean doUpdateAfterSetBasePage;

    @Override
    public Boolean getValue() {
        return doUpdateAfterSetBasePage;
    }

    @ConstructorProperties({"doUpdateAfterSetBasePage"})
    public PLRequestTypeDataSetBasePage(boolean doUpdateAfterSetBasePage) {
        this.doUpdateAfterSetBasePage = doUpdateAfterSetBasePage;
    }

}
