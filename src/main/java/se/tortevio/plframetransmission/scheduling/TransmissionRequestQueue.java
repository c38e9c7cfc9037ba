package se.tortevio.plframetransmission.scheduling;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.diagnostics.DiagnosticsInfoPLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

/**
 * The Class TransmissionRequestQueue, this queue will take a request and add it
 * in the corresponding bucket depending on priority. The class holds one bucket
 * for each transmission priority and iterates the buckets in priority order.
 */
public class TransmissionRequestQueue implements Iterable<PLFTRequest> {

    /**
     * LinkedListMultimap keeps insertion order within each priority, so requests of equal priority
     * come out first in, first out. Buckets are walked in enum order, not key order.
     */
    private final Multimap<TransmissionPriority, PLFTRequest> prioBuckets = LinkedListMultimap.create();

    /**
     * Adds the request.
     *
     * @param plftRequest the plftRequest
     */
    public void add(final PLFTRequest plftRequest) {
        // The request is bucketed by its priority at the time of adding. remove looks it up by its
        // current priority, so that priority must be unchanged or remove returns false.
        prioBuckets.put(plftRequest.getPlRequest().getPriority(), plftRequest);
    }

    /**
     * Removes the request from the bucket of its priority.
     *
     * @param plftRequest the plftRequest
     * @return true, if successful
     */
    public boolean remove(PLFTRequest plftRequest) {
        return prioBuckets.remove(plftRequest.getPlRequest().getPriority(), plftRequest);
    }

    /**
     * Contains.
     *
     * @param plftRequest the plftRequest
     * @return true, if successful
     */
    public boolean contains(PLFTRequest plftRequest) {
        // Searches every bucket.
        return prioBuckets.containsValue(plftRequest);
    }

    /**
     * Iterator. The iterator iterates the bucket in priority order until no more
     * tasks are left in all the buckets.
     *
     * @return the iterator
     */
    @Override
    public Iterator<PLFTRequest> iterator() {
        return new PLFTRequestIterator();
    }

    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    public boolean isEmpty() {
        return prioBuckets.isEmpty();
    }

    /**
     * Size.
     *
     * @return the int
     */
    public int size() {
        return prioBuckets.size();
    }

    /**
     * Returns null when the queue is empty, because the iterator's next returns null instead of
     * throwing.
     */
    public PLFTRequest first() {
        return iterator().next();
    }

    /**
     * Copies requests in priority order, then empties every bucket.
     */
    public void drainTo(final Collection<PLFTRequest> tmp) {
        for (TransmissionPriority prio : TransmissionPriority.values()) {
            tmp.addAll(prioBuckets.get(prio));
        }
        prioBuckets.clear();
    }

    /**
     * Moves at most drainStep requests from the front in priority order. A drainStep of zero or
     * less moves none.
     */
    public void drainTo(final Collection<PLFTRequest> tmp, int drainStep) {
        Iterator<PLFTRequest> iter = iterator();
        for(int i = 0; i < drainStep && iter.hasNext(); i++){
            tmp.add(iter.next());
            iter.remove();
        }
    }

    /**
     * Iterates the buckets in the order of the transmission priorities.
     */
    private class PLFTRequestIterator implements Iterator<PLFTRequest> {
        /**
         * The declaration order of TransmissionPriority defines priority, with the first constant
         * served first. The constructor assumes at least one constant exists.
         */
        private final Iterator<TransmissionPriority> bucketIter = Arrays.asList(TransmissionPriority.values()).iterator();

        private Iterator<PLFTRequest> plftRequestIter;

        /**
         * Create the iterator starting with the bucket of the highest priority.
         */
        private PLFTRequestIterator() {
            super();
            // Multimap.get returns a live view, so iterator removal also removes the entry from
            // prioBuckets.
            plftRequestIter = prioBuckets.get(bucketIter.next()).iterator();
        }

        @Override
        public boolean hasNext() {
            if (plftRequestIter.hasNext()) {
                return true;
            }
            // Skips empty buckets until a non-empty one is found or all priorities are used up.
            while (bucketIter.hasNext()) {
                plftRequestIter = prioBuckets.get(bucketIter.next()).iterator();
                if (plftRequestIter.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public PLFTRequest next() {
            if (plftRequestIter.hasNext()) {
                return plftRequestIter.next();
            }
            if (hasNext()) {
                return plftRequestIter.next();
            }
            // Exhaustion yields null rather than NoSuchElementException.
            return null;
        }

        @Override
        public void remove() {
            plftRequestIter.remove();
        }
    }

    @Override
    public String toString() {
        return "TransmissionRequestQueue [size=" + prioBuckets.size() + ']';
    }

    public Map<TransmissionPriority, List<DiagnosticsInfoPLFTRequest>> generateDiagnosticsInfo() {
        // Only priorities that hold at least one request appear in the result.
        final Map<TransmissionPriority, List<DiagnosticsInfoPLFTRequest>> result = new HashMap<>();
        for (TransmissionPriority prio : TransmissionPriority.values()) {
            List<DiagnosticsInfoPLFTRequest> diRequests = prioBuckets.get(prio).stream()
                    .map(PLFTRequest::generateDiagnosticsInfo).collect(Collectors.toList());
            if (!diRequests.isEmpty()) {
                result.put(prio, diRequests);
            }
        }
        return result;
    }

    public Optional<PLRequest> getFirstRealTimeFlashLedOnRequest() {
        final Collection<PLFTRequest> realtimeRequests = prioBuckets.get(TransmissionPriority.RealTime);
        if (realtimeRequests == null) {
            return Optional.empty();
        }
        for (PLFTRequest plftRequest : realtimeRequests) {
            if (plftRequest.getPLRequestType() == PLRequestType.FLASH_LED) {
                final PLRequest plRequest = plftRequest.getPlRequest();
                final PLRequestTypeDataLED commandData = plRequest.getCommandData(PLRequestTypeDataLED.class);
                // Returns the first RealTime FLASH_LED request in insertion order whose LED data
                // has a positive adjusted time.
                if (commandData != null && commandData.getAdjustedTime() > 0) {
                    return Optional.of(plRequest);
                }
            }
        }
        return Optional.empty();
    }

}
