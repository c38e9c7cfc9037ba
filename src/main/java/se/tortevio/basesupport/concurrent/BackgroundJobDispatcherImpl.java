/*
 * Collects SQL jobs in memory and runs them in batches, so callers do not wait on the database for
 * each statement. Jobs are added under a lock. The queue is flushed on a Spring schedule, or at
 * once when it grows past its limit. A flush moves the queue into a private list under the lock,
 * releases the lock, and runs each statement through one QueryExecutor. On an SQL error the unrun
 * jobs go back to the front of the queue.
 */
package se.tortevio.basesupport.concurrent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;

@Service("BackgroundJobDispatcher")
public final class BackgroundJobDispatcherImpl implements BackgroundJobDispatcher {

    /**
     * Looks up the Spring bean, so this works only once the application context is available.
     */
    public static BackgroundJobDispatcher getSingleton() {
        return PricerApplicationContextHolder.getBean(BackgroundJobDispatcher.class);
    }

    private static final Logger log = LogManager
            .getLogger(BackgroundJobDispatcherImpl.class);
    /**
     * The list itself is never reassigned; its contents are read and changed under lock, except in
     * getPendingJobCount.
     */
    private volatile List<BackgroundJob> queue = new ArrayList<>();

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * The inline flush starts when a job makes the size exceed this value, i.e. on the 101st
     * queued job.
     */
    private static final int QUEUE_SIZE = 100;

    @Override
    public void addBackgroundJob(BackgroundJob bgJob) {
        lock.lock();
        try {
            queue.add(bgJob);

            if (queue.size() > QUEUE_SIZE) {
                // Here the whole flush, SQL included, runs on the caller's thread while lock is
                // still held. ReentrantLock lets writeCacheToDisk take it again, and other adders
                // wait until the flush finishes.
                writeCacheToDisk();
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs every 15 seconds
     *
     * @see org.springframework.scheduling.annotation.Scheduled
     */
    @Override
    @Scheduled(initialDelay = 120 * 1000, fixedDelay = 15 * 1000)
    public void writeCacheToDisk() {
        List<BackgroundJob> tmpQueue = new ArrayList<>();
        lock.lock();
        try {
            if (queue.isEmpty()) {
                return;
            }

            // Copying and clearing under the lock lets new jobs queue while the SQL runs.
            tmpQueue.addAll(queue);
            queue.clear();
        } finally {
            lock.unlock();
        }
        QueryExecutor qe = null;
        int done = 0;
        try {
            qe = new QueryExecutor(true);

            for (BackgroundJob cj : tmpQueue) {
                qe.executeUpdate(cj.getSimpleSQL());
                // done counts successful statements, so on failure it equals the index of the
                // failing job.
                done++;
            }

        } catch (SQLException e) {
            // The jobs after the failing one, or all when no connection was had, are put back
            // at the front of the queue.
            log.warn("W37018 : Error in Background Job Dispatcher: "
                    + e.getMessage(), e);
            // Example: with five jobs and the third failing, done is 2 and next is 3, so the jobs
            // at indexes 3 and 4 go back and the failing job at index 2 is not retried. If the
            // executor could not be created, next is 0 and all five go back.
            int next = qe == null ? 0 : done + 1;
            if (next < tmpQueue.size()) {
                lock.lock();
                try {
                    // Inserting at index 0 keeps these jobs ahead of any added during the flush,
                    // so their original order is preserved.
                    queue.addAll(0, tmpQueue.subList(next, tmpQueue.size()));
                } finally {
                    lock.unlock();
                }
            }
        } finally {
            // Only SQLException leads to requeueing; any other exception propagates after the
            // executor is closed here.
            if (qe != null) {
                qe.close();
            }
        }
    }

    public int getPendingJobCount() {
        // This reads the size without the lock, so the count may be briefly stale while an add or
        // flush is running.
        return queue.size();
    }
}
