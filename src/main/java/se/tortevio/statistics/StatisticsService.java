/*
 * Public contract to send statistics on demand and to log a browser's user agent.
 */
package se.tortevio.statistics;

public interface StatisticsService {

    boolean sendStatistics();

    void logBrowserInfo(String userAgent);
}
