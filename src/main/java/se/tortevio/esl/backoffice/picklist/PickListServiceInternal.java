/*
 * Adds housekeeping to PickListService: removing expired lists and refreshing the statistics.
 */
package se.tortevio.esl.backoffice.picklist;

public interface PickListServiceInternal extends PickListService {

	void removeExpiredPickLists();

	void updatePickListStatistics();
}
