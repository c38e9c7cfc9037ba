/*
 * Contract for queueing background jobs and for flushing the queue, which the implementation does
 * by running each job's SQL.
 */
package se.tortevio.basesupport.concurrent;

public interface BackgroundJobDispatcher {
    void addBackgroundJob(BackgroundJob bgJob);

    void writeCacheToDisk();
}
