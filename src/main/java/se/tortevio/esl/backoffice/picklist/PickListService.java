/*
 * Declares the pick list operations offered to callers: save, page through by status, look up by
 * id or order number, remove, change status, pick an item, skip the remaining items, unpick all
 * items and read statistics. Paging uses Spring Data Pageable and Page.
 */
package se.tortevio.esl.backoffice.picklist;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatistics;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

public interface PickListService {

	PickList savePickList(PickList pickList);

	Page<PickList> getPickLists(Pageable p, PickListStatus pickListStatus);

	PickList getPickList(Long pickListId);

	PickList getPickList(String orderNumber);

	void removePickList(Long id);

	void changePickListStatus(Long id, PickListStatus pickListStatus);

	void pickItem(Long id, String actualItemId);

	void skipRemainingItems(Long id);

	void unpickAllItems(Long id);

	PickListStatistics getPickListStatistics();
}
