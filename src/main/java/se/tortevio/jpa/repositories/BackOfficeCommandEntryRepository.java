/*
 * Spring Data repository for back-office command entries: paged lookup by command, duplicate item
 * detection, bulk marking as processed and item-update lookup. It also carries the methods of
 * BackOfficeCommandEntryRepositoryCustom, which Spring Data backs with the Impl class.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

@Repository
public interface BackOfficeCommandEntryRepository extends PagingAndSortingRepository<BackOfficeCommandEntry, Long>, BackOfficeCommandEntryRepositoryCustom {

	/**
	 * Spring Data derives the query from the method name, filtering on the backOfficeCommand
	 * property and applying the page and sort.
	 */
	Page<BackOfficeCommandEntry> getByBackOfficeCommand(BackOfficeCommand backOfficeCommand, Pageable pageable);

    /**
     * Returns each item id that occurs in more than one BackOfficeItemUpdate of the command;
     * updates for A, A and B yield just A.
     */
    @Query("SELECT u.itemId FROM BackOfficeItemUpdate u WHERE u.backOfficeCommand =:cmd GROUP BY u.itemId HAVING COUNT(u) > 1")
    List<String> getDuplicatedItems(@Param("cmd") BackOfficeCommand backOfficeCommand);

    /**
     * Runs as one bulk update through executeUpdate, so entries already loaded in the persistence
     * context keep their old processed value until refreshed.
     */
    @Modifying
    @Query("update BackOfficeCommandEntry e set e.processed=1 where e.backOfficeCommand=:cmd")
    void setProcessed(@Param("cmd") BackOfficeCommand backOfficeCommand);

    /**
     * Returns BackOfficeItemUpdate rows even though the repository is typed on
     * BackOfficeCommandEntry, restricted to one command and the given item ids.
     */
    @Query("select e from BackOfficeItemUpdate e where e.itemId in :itemIds and e.backOfficeCommand=:cmd")
    List<BackOfficeItemUpdate> getByBackOfficeCommandAndItemId(@Param("cmd") BackOfficeCommand backOfficeCommand, @Param("itemIds") List<String> itemIds);

}
