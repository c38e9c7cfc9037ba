/*
 * Reads stored daily back-office statistics from the given calendar date.
 */
package se.tortevio.esl.backoffice;

import java.util.Calendar;
import java.util.List;

import se.tortevio.jpa.entity.backoffice.history.BackOfficeDailyStatistics;

public interface BackOfficeStatisticsService {

	List<BackOfficeDailyStatistics> getBackOfficeDailyStatisticsSince(Calendar date);
}
