/*
 * Reads the ESL results of history entries per command, finds one label result by entry and
 * barcode, and removes ESL rows below the oldest kept entry. For example, an oldest kept entry id
 * of 500 removes the ESL rows of entries 1 to 499.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEslHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

@Repository
public interface BackOfficeCommandEslHistoryRepository extends CrudRepository<BackOfficeCommandEslHistory, Long> {

	/**
	 * Removes the ESL rows left from entries older than the given entry id, which is the oldest
	 * entry still kept. A null id removes nothing.
	 */
	@Modifying
	@Query(value = "DELETE FROM backoffice_command_esl_history WHERE BACKOFFICE_COMMAND_ENTRY_ID < :id", nativeQuery = true)
	void deleteByBackOfficeCommandEntryHistoryId(@Param("id") Long minEntryId);

	/**
	 * Expects at most one match. No match gives null, and more than one makes Spring Data throw an
	 * incorrect-result-size exception.
	 */
	@Query("select s from BackOfficeCommandEslHistory s where s.backOfficeCommandEntryHistory.id = :id and s.barcode = :barcode")
	BackOfficeCommandEslHistory findByUpdateIdAndBarcode(@Param("id") Long backofficeUpdateEntryId, @Param("barcode") String barcode);

	/**
	 * Counts each barcode once per command, so a label touched by three entries adds 1, not 3.
	 */
	@Query("select count(distinct s.barcode) from BackOfficeCommandEslHistory s where s.backOfficeCommandEntryHistory.backOfficeCommandHistory = :cmd")
	long countByCommand(@Param("cmd") BackOfficeCommandHistory command);

	/**
	 * Each row is [String barcode, String itemId, ESLState state], ordered by barcode.
	 */
	@Query("select s.barcode, e.itemId, s.state from BackOfficeCommandEslHistory s join s.backOfficeCommandEntryHistory e where e.backOfficeCommandHistory = :cmd order by s.barcode")
	List<Object[]> getEslLinkAndStatus(@Param("cmd") BackOfficeCommandHistory command);

	/**
	 * Each row is [ESLState, Long count].
	 */
	@Query("select s.state, count(s) from BackOfficeCommandEslHistory s where s.backOfficeCommandEntryHistory.backOfficeCommandHistory = :cmd group by s.state")
	List<Object[]> getStatusCounts(@Param("cmd") BackOfficeCommandHistory command);

	/**
	 * The latest transmission end over all ESL rows of the command. It is null when no row has an
	 * end time or there are no rows.
	 */
	@Query("select max(s.transmissionEndTime) from BackOfficeCommandEslHistory s where s.backOfficeCommandEntryHistory.backOfficeCommandHistory = :cmd")
	Date getTransmissionEnd(@Param("cmd") BackOfficeCommandHistory command);
}
