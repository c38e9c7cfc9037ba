/*
 * Pages and filters command histories by processing times and marks one history as done. It also
 * sums entry and ESL figures over all commands finished after a given time, and takes on the
 * custom item statistics.
 */
package se.tortevio.jpa.repositories;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

@Repository
public interface BackOfficeCommandHistoryRepository extends PagingAndSortingRepository<BackOfficeCommandHistory, Long>, BackOfficeCommandHistoryRepositoryCustom {

	/**
	 * Strictly before the threshold, so histories with no start time never match.
	 */
	@Query("select h.id from BackOfficeCommandHistory h where h.fileProcessingStarted < :threshold")
	List<Long> findIdByFileProcessingStartedBefore(@Param("threshold") Date threshold);

	/**
	 * The Pageable sets how many histories come back; for example, page 0 of size 10 gives the ten
	 * most recently started.
	 */
	@Query("select h from BackOfficeCommandHistory h order by h.fileProcessingStarted desc")
	List<BackOfficeCommandHistory> findLatest(Pageable pageable);

	/**
	 * A bulk update that needs a transaction. The passed entity object itself is not changed.
	 */
	@Modifying
	@Query("update BackOfficeCommandHistory h set h.backOfficeProcessingDone = :done where h = :history")
	void setDone(@Param("history") BackOfficeCommandHistory commandHistory, @Param("done") Calendar done);

	/**
	 * A derived query, strictly after the given time.
	 */
	List<BackOfficeCommandHistory> findByBackOfficeProcessingDoneAfter(Calendar after);

	/**
	 * All the after-queries compare strictly greater. A sum gives null when no entry matches,
	 * while a count gives zero.
	 */
	@Query("select count(e) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory.backOfficeProcessingDone > :after and e.type like '%ItemUpdate'")
	Integer calculateNumberOfItemUpdatesAfter(@Param("after") Calendar after);

	@Query("select sum(e.labelsAffected) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory.backOfficeProcessingDone > :after")
	Integer calculateNumberOfEslUpdatesAfter(@Param("after") Calendar after);

	@Query("select count(e) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory.backOfficeProcessingDone > :after and e.priceChange = true")
	Integer calculateNumberOfPriceUpdatesAfter(@Param("after") Calendar after);

	@Query("select count(s) from BackOfficeCommandEslHistory s where s.backOfficeCommandEntryHistory.backOfficeCommandHistory.backOfficeProcessingDone > :after and s.state = :state")
	int calculateNumberOfEslInStateAfter(@Param("after") Calendar after, @Param("state") ESLState state);
}
