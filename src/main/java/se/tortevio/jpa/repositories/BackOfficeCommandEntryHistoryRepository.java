/*
 * Reads and updates the history of command entries. It offers single-field updates on one entry,
 * per-command counts and type lists, and the lowest id still stored, which bounds the cleanup of
 * ESL history.
 */
package se.tortevio.jpa.repositories;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;

@Repository
public interface BackOfficeCommandEntryHistoryRepository extends CrudRepository<BackOfficeCommandEntryHistory, Long> {

	/**
	 * All three bulk updates skip the persistence context and need an active transaction. An entry
	 * that is already loaded keeps its old value until it is reloaded.
	 */
	@Modifying
	@Query("update BackOfficeCommandEntryHistory e set e.resultCode = :resultCode where e.id = :id")
	void updateResultCode(@Param("id") Long id, @Param("resultCode") ResultCode resultCode);

	@Modifying
	@Query("update BackOfficeCommandEntryHistory e set e.labelsAffected = :labelsAffected where e.id = :id")
	void updateLabelsAffected(@Param("id") Long id, @Param("labelsAffected") int labelsAffected);

	@Modifying
	@Query("update BackOfficeCommandEntryHistory e set e.priceChange = :priceChange where e.id = :id")
	void updatePriceChange(@Param("id") Long id, @Param("priceChange") boolean priceChange);

	/**
	 * Removes the entries of one command history, with their ESL rows.
	 */
	void deleteByBackOfficeCommandHistoryId(Long backOfficeCommandHistoryId);

	/**
	 * Null when the table is empty. If that null is passed to the ESL history delete, that delete
	 * removes nothing.
	 */
	@Query("select min(e.id) from BackOfficeCommandEntryHistory e")
	Long getMinId();

	/**
	 * The pattern matches only types that end in ItemUpdate; a type with anything after that
	 * suffix is not counted.
	 */
	@Query("select count(e) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory = :cmd and e.type like '%ItemUpdate'")
	long countItemUpdatesByCommand(@Param("cmd") BackOfficeCommandHistory command);

	@Query("select count(e) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory = :cmd")
	long countRecordsByCommand(@Param("cmd") BackOfficeCommandHistory command);

	/**
	 * The values are distinct, so an entry type used many times in one command appears once.
	 */
	@Query("select distinct e.type from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory = :cmd")
	Collection<String> getTypes(@Param("cmd") BackOfficeCommandHistory command);

	/**
	 * Each row is [ResultCode, Long count].
	 */
	@Query("select e.resultCode, count(e) from BackOfficeCommandEntryHistory e where e.backOfficeCommandHistory = :cmd group by e.resultCode")
	List<Object[]> getStatusCounts(@Param("cmd") BackOfficeCommandHistory command);
}
