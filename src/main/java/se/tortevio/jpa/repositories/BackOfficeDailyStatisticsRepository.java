/*
 * Loads stored daily back office statistics from a start time onward.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.history.BackOfficeDailyStatistics;

/**
 * The comparison is strict, so a snapshot whose end equals the given time is not returned.
 */
@Repository
public interface BackOfficeDailyStatisticsRepository extends CrudRepository<BackOfficeDailyStatistics, Long> {

	/**
	 * Snapshots that end after the given time, oldest first.
	 */
	@Query("select s from BackOfficeDailyStatistics s where s.to > :since order by s.id")
	List<BackOfficeDailyStatistics> getBackOfficeDailyStatisticsSince(@Param("since") Date since);
}
