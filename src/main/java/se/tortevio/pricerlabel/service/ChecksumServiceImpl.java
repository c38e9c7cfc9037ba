/*
 * Holds checksum request states in memory, keyed by ids from a counter that starts at 1. A caller
 * registers to get a PENDING id, a later setState stores the outcome, and getResult returns that
 * outcome and removes it once it is no longer PENDING. Every method is synchronized on the
 * instance, which guards the plain HashMap. The id counter is static, so ids are shared across
 * instances.
 */
package se.tortevio.pricerlabel.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;

@Service("ChecksumService")
public class ChecksumServiceImpl implements  ChecksumService {

    private static final Logger log = LogManager.getLogger(ChecksumServiceImpl.class);

    /**
     * Pruning runs only while the store holds more than this many entries. After a new one is
     * added, the store can therefore hold up to 26.
     */
    private static final int STORE_SIZE = 25;
    private final Map<Long, ChecksumState> resultStore = new HashMap<>();
    private static final AtomicLong idGen = new AtomicLong(1);

    @Override
    public synchronized ChecksumResult registerForChecksumResult() {
        log.debug("L45047 : Pre-Creating checksumResult.");
        // Prune old.
        while (resultStore.size() > STORE_SIZE){
            log.debug("L45048 : ChecksumResult Store full, removing oldest id.");
            // A linear scan finds the smallest id, which is the oldest because ids only grow. For
            // example, with keys 3, 7 and 9, the key 3 is removed.
            Long smallest = Long.MAX_VALUE;
            for (Long key : resultStore.keySet()){
                if (key < smallest){
                    smallest = key;
                }
            }
            if (smallest < Long.MAX_VALUE) {
                resultStore.remove(smallest);
                log.debug("L44588 : Pruning id {} from ChecksumService", smallest);
            }
        }
        // Create new.
        long id = idGen.getAndIncrement();
        resultStore.put(id, ChecksumState.PENDING);
        log.debug("L45054 : Creating checksumResult with id: {}", id);
        return new ChecksumResult(ChecksumResult.Result.PENDING, id);
    }

    @Override
    public synchronized ChecksumState getResult(Long id) {
        // An id that was never registered, one already collected and one pruned all report
        // NO_SUCH_CHECKSUM_REQUEST.
        ChecksumState state = resultStore.get(id);
        if (state == null){
            log.debug("L45049 : No checksum request for id: {}", id);
            return ChecksumState.NO_SUCH_CHECKSUM_REQUEST;
        } else if (state == ChecksumState.PENDING) {
            log.debug("L45050 : Checksum request still pending for id: {}", id);
            return state;
        }
        log.debug("L45051 : Checksum state exists and is returned (and removed) for id: {}, state: {}", id, state);
        // A final state is handed out only once. A second call for the same id reports
        // NO_SUCH_CHECKSUM_REQUEST.
        resultStore.remove(id);
        return state;
    }

    @Override
    public synchronized void setState(Long id, ChecksumState state) {
        // States for ids that are not in the store are dropped and only logged, so a late setState
        // cannot bring back a pruned or collected request.
        if (resultStore.containsKey(id)){
            resultStore.put(id, state);
            log.debug("L45052 : Checksum state for id: {} is set to: {}",id, state);
        } else {
            log.debug("L45053 : Checksum state for id: {} is set to: {} but has no corresponding request.", id, state);
        }
    }
}
