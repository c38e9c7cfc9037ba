/*
 * Decider that passes priority offers on to another decider set at runtime, or logs at debug level
 * when none is set.
 */
package se.tortevio.pricerlabel.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

public abstract class PriorityChangeDecider {

    private static final Logger log = LogManager.getLogger(PriorityChangeDecider.class);

    /**
     * Volatile so a delegate set by one thread is seen by others.
     */
    private volatile PriorityChangeDecider priorityChangeDecider;

    public void offerNewPriority(Object prioritized, TransmissionPriority p, PriorityOwner prioOwner) {
        // Read once into a local so the null check and the call use the same delegate even if it
        // is replaced concurrently.
        final PriorityChangeDecider tmp = getPriorityChangeDecider();
        if (tmp != null) {
            tmp.offerNewPriority(this, p, prioOwner);
        } else {
            log.debug("L44342 : {} No priority decider exists, unable to change priority", prioOwner.getBarcode());
        }
    }

    public PriorityChangeDecider getPriorityChangeDecider() {
        return priorityChangeDecider;
    }

    public void setPriorityChangeDecider(PriorityChangeDecider priorityChangeDecider) {
        this.priorityChangeDecider = priorityChangeDecider;
    }
}
