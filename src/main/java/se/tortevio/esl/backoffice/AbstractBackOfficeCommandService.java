/*
 * Base for back-office command services. It provides two shared helpers: one fires the whole label
 * lifecycle callback chain with a given result code, and one reads a property value out of a
 * command's property updates.
 */
package se.tortevio.esl.backoffice;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;

abstract class AbstractBackOfficeCommandService {

    /**
     * Same as the three-argument form with priceChange false.
     */
    protected void triggerAllCallbacks(PLLifeCycleCallbacks lifeCycleCallbacks, ResultCode resultCode) {
        triggerAllCallbacks(lifeCycleCallbacks, resultCode, false);
    }

    /**
     * Fires the callbacks in a fixed order: postChecks, postCheckPostCommit, beforeTransmission,
     * transmissionStarted, afterTransmission. Only postChecks carries the result code and the
     * priceChange flag; its state and connection are null.
     */
    protected void triggerAllCallbacks(PLLifeCycleCallbacks lifeCycleCallbacks, ResultCode resultCode, boolean priceChange) {
        lifeCycleCallbacks.postChecks(new BackOfficePostCheckPostCommitResponse(resultCode, null, null, priceChange));
        lifeCycleCallbacks.postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse());
        lifeCycleCallbacks.beforeTransmission(new PLLifeCycleCallbacks.BeforeTransmissionResponse(null));
        lifeCycleCallbacks.transmissionStarted(new PLLifeCycleCallbacks.TransmissionStartedResponse(null));
        lifeCycleCallbacks.afterTransmission(new PLLifeCycleCallbacks.AfterTransmissionResponse(null));
    }

    /**
     * Returns the value of the first update matching propertyId, or null when none matches. A
     * match whose value is null therefore looks the same as no match.
     */
    protected String getProperty(BackOfficeCommandPropertyUpdates e, ItemPropertyId propertyId) {
        for (BackOfficePropertyUpdate bpu : e.getPropertyUpdates()) {
            if (bpu.isOfType(propertyId)) {
                return bpu.getValue();
            }
        }
        return null;
    }

    /**
     * Post-check response that adds whether the command changed a price.
     */
    public static class BackOfficePostCheckPostCommitResponse extends PLLifeCycleCallbacks.PostCheckResponse {
        private boolean priceChange;

        public BackOfficePostCheckPostCommitResponse(ResultCode resultCode, ESLState state, IConnection con, boolean priceChange) {
            super(resultCode, state, con);
            this.priceChange = priceChange;
        }

        public boolean isPriceChange() {
            return priceChange;
        }
    }

}
