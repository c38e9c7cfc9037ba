/*
 * Finds back office commands by their file reading and processing stage, and takes on the custom
 * cascade delete.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

/**
 * getCompleted and getIncompleteCommands split processed commands by whether any entry is still
 * unprocessed, so each processed command appears in exactly one of them. A processed command with
 * no entries counts as completed.
 */
@Repository
public interface BackOfficeCommandRepository extends PagingAndSortingRepository<BackOfficeCommand, Long>, BackOfficeCommandRepositoryCustom {

	/**
	 * Commands whose file is fully read but which are not processed yet, oldest first.
	 */
	@Query("select c from BackOfficeCommand c where c.fileProcessingDone is not null and c.processed = false order by c.id")
	List<BackOfficeCommand> findPending();

	/**
	 * Commands that have no file processing done time yet.
	 */
	List<BackOfficeCommand> findByFileProcessingDoneIsNull();

	/**
	 * Processed commands whose entries are all processed: an entry is processed on its final result.
	 */
	@Query("select c from BackOfficeCommand c where c.processed = true and not exists"
			+ " (select e from BackOfficeCommandEntry e where e.backOfficeCommand = c and e.processed = false) order by c.id")
	List<BackOfficeCommand> getCompleted();

	/**
	 * Processed commands with entries still waiting for their final result.
	 */
	@Query("select c from BackOfficeCommand c where c.processed = true and exists"
			+ " (select e from BackOfficeCommandEntry e where e.backOfficeCommand = c and e.processed = false) order by c.id")
	List<BackOfficeCommand> getIncompleteCommands();
}
