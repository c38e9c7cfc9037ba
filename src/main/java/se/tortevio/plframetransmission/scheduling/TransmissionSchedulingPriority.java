/*
 * Holds a conduit's transmission priority plus an optional pending recalculation time and
 * priority, and reports when a full recount is due.
 */
package se.tortevio.plframetransmission.scheduling;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;

public class TransmissionSchedulingPriority {
    private TransmissionPriority prio = TransmissionPriority.NeverTransmit;
    private long recalcAt = Long.MAX_VALUE;
    private TransmissionPriority recalcPrio = TransmissionPriority.NeverTransmit;

    private volatile boolean fullRecountNeeded = false;

    /**
     * A priority at least as important as the pending recalc priority (compareTo <= 0) clears the
     * pending recalc.
     */
    public void setPrio(TransmissionPriority prio) {
        this.prio = prio;
        if (prio.compareTo(recalcPrio) <= 0) {
            recalcAt = Long.MAX_VALUE;
            recalcPrio = TransmissionPriority.NeverTransmit;
        }
    }

    /**
     * Only an earlier time replaces the stored one, so a later call with a later time is ignored,
     * priority included.
     */
    public void setRecalc(long recalcAt, TransmissionPriority prio) {
        if (recalcAt < this.recalcAt) {
            this.recalcAt = recalcAt;
            this.recalcPrio = prio;
        }
    }

    /**
     * True once required, since nothing here resets the flag, or once recalcAt has passed;
     * Long.MAX_VALUE never passes.
     */
    public boolean fullRecountNeeded() {
        return fullRecountNeeded || recalcAt < System.currentTimeMillis();
    }

    public void requireFullRecount() {
        fullRecountNeeded = true;
    }

    public TransmissionPriority getPrio() {
        return prio;
    }

    public long getRecalcAt() {
        return recalcAt;
    }
}
