/*
 * Merchandising list API: builds a TaskToLightList from new list information, and reads and
 * removes shelf talker changes.
 */
package se.tortevio.merchandising;

import java.util.List;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;
import se.tortevio.jpa.entity.backoffice.merchandising.NoItemsHasChangedException;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;

public interface MerchandisingListService {

	/**
	 * Declares the checked NoItemsHasChangedException, which every caller must catch or declare.
	 */
	TaskToLightList createMerchandisingList(MerchandisingNewListInformation newListInformation) throws NoItemsHasChangedException;

	List<MerchandisingShelfTalkerChange> getMerchandisingShelfTalkerChanges();

	void removeMerchandisingShelfTalkerChanges(List<MerchandisingShelfTalkerChange> shelfTalkerChanges);
}
