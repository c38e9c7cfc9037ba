/*
 * Adds the write side: initialising, counting updates and taking daily snapshots.
 */
package se.tortevio.esl.backoffice;

public interface BackOfficeStatisticsServiceInternal extends BackOfficeStatisticsService {

	void createDailySnapshot();

	void initialize();

	void incrementUpdateValues(int itemUpdates, int labelUpdates, int priceUpdates);

	void updateJobStatistics();
}
