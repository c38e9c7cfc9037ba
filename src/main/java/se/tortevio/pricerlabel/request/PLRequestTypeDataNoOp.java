/*
 * Base for request data that needs no work when the connection is made; subclasses override
 * connectionMade only when they must act.
 */
package se.tortevio.pricerlabel.request;

import lombok.Data;
import se.tortevio.pricerlabel.PLRequest;

@Data
public abstract class PLRequestTypeDataNoOp implements PLRequestTypeData {
    @Override
    public void connectionMade(PLRequest owner) {
    	/**
    	 * This method is empty
    	 */
    }
}
