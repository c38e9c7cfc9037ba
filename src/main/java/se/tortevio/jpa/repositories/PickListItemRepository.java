/*
 * Spring Data repository for PickListItem rows keyed by Long, adding two native MySQL aggregates
 * for picking statistics.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;

/**
 * E.g. 30 items in 4 lists give 7.5, rounded to 8; an empty table yields NULL, so either Long
 * result may be null.
 */
@Repository
public interface PickListItemRepository extends CrudRepository<PickListItem, Long> {

	/**
	 * Average number of items per pick list.
	 */
	@Query(value = "SELECT ROUND(COUNT(*) / COUNT(DISTINCT PICK_LIST_ID)) FROM pick_list_item", nativeQuery = true)
	Long getAverageItemsPerOrder();

	/**
	 * Average time in seconds from a pick list being registered to one of its items being picked.
	 */
	@Query(value = "SELECT ROUND(AVG(TIMESTAMPDIFF(SECOND, l.CREATED, i.PICK_TIME))) FROM pick_list_item i JOIN pick_list l ON i.PICK_LIST_ID = l.ID WHERE i.PICK_TIME IS NOT NULL", nativeQuery = true)
	Long getAveragePickingTimePerItem();
}
