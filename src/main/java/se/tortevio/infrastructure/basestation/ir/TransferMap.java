package se.tortevio.infrastructure.basestation.ir;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;

/**
 * Class used to keep track on which response that have been received and used.
 * Please note that it is only possible to put new items into the map if the queue is not full.
 * Waiting is used if the max queue size is reached and a put is done.
 *
 * A new entry, items that are stored in the <K, V> contains two entries V which is the value and
 * the creation time saved as a long.
 */
public class TransferMap<K, V> {

    /**
     * Log4j instance to give into the logging system.
     */
    private static final Logger log = LogManager.getLogger(TransferMap.class);

    private final Map<K, TransferMap<K, V>.MapEntry> backingMap = new HashMap<K, TransferMap<K, V>.MapEntry>();
    private final int maxsize;
    /**
     * This is kept in step with backingMap under lock. Because it is volatile, size() can read it
     * without taking the lock.
     */
    private volatile int currentSize;
    private final Object lock = new Object();

    /**
     * Map entry for keeping track on each of the transmitted objects.
     */
    public class MapEntry {
        private final long creationTime;
        private final V entry;

        public MapEntry(V entry) {
            this.creationTime = System.currentTimeMillis();
            this.entry = entry;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public V getEntry() {
            return entry;
        }
    }

    /**
     * Constructor that also sets the max size of this transfer map.
     * @param maxsize maximum number of entries in the map
     */
    public TransferMap(int maxsize) {
        this.maxsize = maxsize;
    }

    /**
     * Method called if you only want to insert, only if the size of the map is below
     * the max size. If the size is max size this put will wait to prevent putting more than
     * allowed into the map.
     * @param key   The key used later on to identify the object
     * @param value The item to store in the backing map.
     *
     * @throws InterruptedException if interrupted while waiting for free space
     */
    public void putAndWait(K key, V value) throws InterruptedException {
        synchronized (lock) {
            log.trace("L80208 : TransferMap size is : " + currentSize + " before adding.");
            // This loops instead of waiting once because a woken thread must recheck the size:
            // notifyAll wakes every waiter, but one freed slot admits only one of them. With
            // maxsize 0 or below, every put waits until it is interrupted.
            while (currentSize > maxsize - 1) {
                lock.wait();
            }
            // On a duplicate key, put has already replaced the old entry, so its value is lost.
            // currentSize is left unchanged, which still matches the map size.
            TransferMap<K, V>.MapEntry existed = backingMap.put(key, new MapEntry(value));
            if (existed != null) {
                log.error("L65971 : Internal error, Request id overwritten, not allowed.");
                throw new PricerRuntimeException("Internal error, Request id overwritten, not allowed.");
            }
            currentSize++;
            log.trace("L67152 : Map after add: {} ", backingMap.keySet());
        }
    }

    /**
     * Method called to get a item within the IR communication book keeping list.
     * If the item exists then it is also removed from the list. Waking up everyone
     * waiting to put new items into the list.
     * @param key the object to identify the stored item.
     * @return the stored item if any, otherwise NULL is returned.
     */
    public V getAndRemove(K key) {
        synchronized (lock) {
            log.trace("L67153 : Map before remove: {} ", backingMap.keySet());
            TransferMap<K, V>.MapEntry remove = backingMap.remove(key);
            V v = null;
            if (remove != null) {
                v = remove.getEntry();
                adjustSizesAfterRemove();
            }
            // This notifies even when the key was absent, because waiters recheck the size
            // themselves.
            lock.notifyAll(); // a spot in the map may have been emptied
            return v;
        }
    }

    /**
     * Method to fetch the creation time of the first entry returned by the map iterator.
     * 0 is returned if the transfer map is empty!
     * @return long creation time for the first frame in this map
     */
    public long getFrameCreationTime() {
        
        long returnVal = 0;
        synchronized (lock) {
            
            if (size()>0) {
                // HashMap iteration order is unspecified, so this is not necessarily the oldest
                // entry. Times are milliseconds from System.currentTimeMillis.
                returnVal = backingMap.entrySet().iterator().next().getValue().getCreationTime();
            }
            lock.notifyAll();
        }
        return returnVal;
    }
    /**
     * @param ms time in ms for "now"
     * @return the list with all items older than the waiting time, from "now".
     *
     */
    public List<V> removeOlderThan(long ms) {

        List<V> result = new ArrayList<V>();

        synchronized (lock) {

            Iterator<Map.Entry<K, TransferMap<K, V>.MapEntry>> iter = backingMap.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<K, TransferMap<K, V>.MapEntry> entry = iter.next();

                // The comparison is strictly less than, so an entry created exactly at ms is kept.
                // Removing through the iterator avoids ConcurrentModificationException.
                if (entry.getValue().getCreationTime() < ms) {
                    log.debug("L65979 : Found old item id: " + entry.getKey() + ", creation time: "
                            + entry.getValue().getCreationTime() + " time out time: " + ms);

                    V v = entry.getValue().getEntry();
                    result.add(v);
                    iter.remove();
                    adjustSizesAfterRemove();
                }
            }
        }

        log.trace("L67154 : Map after clean remove: {} ", backingMap.keySet());
        log.trace("L67155 : Entries to clean: {} ", result);
        return result;
    }

    /**
     *
     * @return all items present in the list before the invocation, items will
     * have timedout after this invocation.
     */
    public List<V> clearAll() {

        synchronized (lock) {
            // The lock is reentrant, so calling removeOlderThan inside this block is allowed. The
            // 10 ms margin makes entries created in the current millisecond count as older, so
            // every entry created up to now is removed.
            List<V> ret = removeOlderThan(System.currentTimeMillis() + 10);
            lock.notifyAll(); // notify everyone waiting for a put
            return ret;
        }
    }

    /**
     * Method called to clean up after a removal has been done to the map.
     */
    private void adjustSizesAfterRemove() {
        // This runs once per removed entry while lock is held. An empty map with a nonzero counter
        // means the two have gone out of step.
        currentSize--;

        if (backingMap.size() == 0 && currentSize != 0) {
            log.error("L65970 : Internal error, request changes size during transmission, not allowed.");
            throw new PricerRuntimeException("Internal error, request changes size during transmission, not allowed.");
        }
    }

    /**
     *
     * @return the current number of entries
     */
    public int size() {
        return currentSize;
    }
}
