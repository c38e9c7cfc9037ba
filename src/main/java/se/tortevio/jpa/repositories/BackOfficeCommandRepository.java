package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

@Repository
public interface BackOfficeCommandRepository extends PagingAndSortingRepository<BackOfficeCommand, Long>, BackOfficeCommandRepositoryCustom {

	/**
	 * Commands whose file is fully read but which are not processed yet, oldest first.
	 */
	@Query("select c from BackOfficeCommand c where c.fileProcessingDone is not null and c.processed = false order by c.id")
	List<BackOfficeCommand> findPending();

	List<BackOfficeCommand> findByFileProcessingDoneIsNull();

	@Query("select c from BackOfficeCommand c where c.processed = true order by c.id")
	List<BackOfficeCommand> getCompleted();

	@Query("select c from BackOfficeCommand c where c.processed = false order by c.id")
	List<BackOfficeCommand> getIncompleteCommands();
}
