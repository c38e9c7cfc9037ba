/*
 * Tracks, per label barcode, the one PLFTRequest waiting for a roam sweep and the RoamLevel bucket
 * it waits in. storeDirectory finds a request by its barcode, and roamQueue groups requests by
 * level so that one sweep can take a whole bucket. Every method reads or changes both maps under
 * storeLock, which keeps them in step. A request leaves the store when it is unscheduled or when
 * its level's bucket is drained by getRequestsForNextSweep, and it must be scheduled again to take
 * part in a later sweep.
 */
package se.tortevio.plframetransmission.roam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.plframetransmission.request.PLFTRequest;

public class RoamRequestStore {
    private static final Logger log = LogManager.getLogger(RoamRequestStore.class);
    /**
     * Pairs a stored request with the level it was put in, so a later reschedule or unschedule
     * knows which bucket to remove it from.
     */
    @AllArgsConstructor
    private class DirectoryInfo {
        @Getter
        private final PLFTRequest plftRequest;
        @Getter
        private final RoamLevel level;
    }

    private final Map<ValidESLBarcode, DirectoryInfo> storeDirectory = new HashMap<>();     // Mapping eslBarcode to PLFTRequest and which RoamLevel it is scheduled in
    private final Map<RoamLevel, Set<PLFTRequest>> roamQueue = new HashMap<>();             // directory of Set of PLFTRequest for each "bucket"
    private final Object storeLock = new Object();

    /**
     * Every RoamLevel gets an empty bucket here, so roamQueue.get never returns null for an enum
     * value and callers need no null check.
     */
    public RoamRequestStore() {
        for (RoamLevel roamLevel : RoamLevel.values()) {
            roamQueue.put(roamLevel, new HashSet<>());
        }
    }

    /** Return next roam sweep */
    public Set<PLFTRequest> getRequestsForNextSweep(RoamLevel roamLevel) {
        Set<PLFTRequest> requestBucket;
        synchronized (storeLock) {
            requestBucket = roamQueue.get(roamLevel);
            // Swapping in a fresh set hands the old set to the caller whole; requests scheduled
            // after this point go into the new set and are not part of the returned sweep.
            roamQueue.put(roamLevel, new HashSet<>());   // init with new set
            for (PLFTRequest request : requestBucket) {  // Remove from directory, must be re-added via schedule if jobs remaining
                storeDirectory.remove(request.getBarcode());
            }
        }
        return requestBucket;               // Or empty set.
    }

    public void scheduleForNextSweep(PLFTRequest schedulePLFTRequest, RoamLevel scheduleRoamLevel) {
        synchronized (storeLock) {
            // A barcode holds at most one entry, so an earlier request for it, possibly at another
            // level, is removed from its old bucket before the new one is added.
            DirectoryInfo directoryInfo = storeDirectory.get(schedulePLFTRequest.getBarcode());
            if (directoryInfo != null) {
                log.debug("L65925 : {}  Already scheduled for roaming, rescheduling with new level.",
                        schedulePLFTRequest.getBarcode());
                storeDirectory.remove(schedulePLFTRequest.getBarcode());
                roamQueue.get(directoryInfo.getLevel()).remove(directoryInfo.getPlftRequest());
            }
            log.debug("L65927 : {} Scheduled for roaming at level {}." , schedulePLFTRequest.getBarcode(), scheduleRoamLevel);
            storeDirectory.put(schedulePLFTRequest.getBarcode(), new DirectoryInfo(schedulePLFTRequest, scheduleRoamLevel));
            roamQueue.get(scheduleRoamLevel).add(schedulePLFTRequest);
        }
    }

    /** Remove a PLFTRequest from both directory and the queued sets.
     * Returns: PLFTRequest that was removed or NULL if nothing was removed. */
    public PLFTRequest unschedule(ValidESLBarcode eslBarcode) {
        synchronized (storeLock) {
            DirectoryInfo directoryInfo = storeDirectory.get(eslBarcode);
            if (directoryInfo != null) {
                log.debug("L65926 : {} Unscheduled from roam scheduler", eslBarcode);
                storeDirectory.remove(eslBarcode);
                roamQueue.get(directoryInfo.getLevel()).remove(directoryInfo.getPlftRequest());
                // The request is handed back so the caller can act on it; null is returned only
                // when the barcode was not scheduled.
                return directoryInfo.getPlftRequest();
            }
        }
        return null;
    }

    public boolean isScheduled(ValidESLBarcode eslBarcode) {
        synchronized (storeLock) {
            return storeDirectory.containsKey(eslBarcode);
        }
    }
}
