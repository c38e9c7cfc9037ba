/*
 * Describes one queued job as a single SQL statement, which the dispatcher runs as an update.
 */
package se.tortevio.basesupport.concurrent;

public interface BackgroundJob {

    String getSimpleSQL();
}
