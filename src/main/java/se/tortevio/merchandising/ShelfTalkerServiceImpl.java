/*
 * Records that an item's shelf talker changed, keeping one change record per item id. These
 * records feed the change-based merchandising lists.
 */
package se.tortevio.merchandising;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;
import se.tortevio.jpa.repositories.MerchandisingShelfTalkerChangeRepository;

@Service("ShelfTakerService")
public class ShelfTalkerServiceImpl implements ShelfTalkerService {

    @Autowired
    private MerchandisingShelfTalkerChangeRepository repository;

    @Override
    @Transactional
    public void saveShelfTalkerChangedItem(String itemId) {
        MerchandisingShelfTalkerChange item = repository.findByItemId(itemId);

        // A new item id gets a record stamped with the current time. An existing record only has
        // its changed time moved to now, so a repeated change never creates a duplicate.
        if (item == null) {
            repository.save(new MerchandisingShelfTalkerChange(null, itemId, new Date()));
        } else {
            item.setChanged(new Date());
            repository.save(item);
        }

    }
}
