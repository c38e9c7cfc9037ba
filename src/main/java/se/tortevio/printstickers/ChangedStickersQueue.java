package se.tortevio.printstickers;

import java.beans.ConstructorProperties;

import org.springframework.stereotype.Component;

import lombok.Data;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.commons.concurrent.PricerBlockingQueue;
import se.tortevio.pricerlabel.PLRequest;

/**
 * Class to have a queue for changed stickers.
 *
 */
@Component
public class ChangedStickersQueue {
        
    /**
     * The container to store all changed stickers requests.
     */
    private PricerBlockingQueue<ChangedStickerQueueElement> changedStickersQueue = new PricerBlockingQueue<>("ChangedStickersQueue");


    /**
     * Method to add new Print job for Changed stickers. 
     *
     * @param plRequest the pl request
     * @param itemId the item id
     */
    public void add(PLRequest plRequest, ItemId itemId) {
        // Entries are taken one at a time by the consumer loop in ChangedStickersService.run.
        changedStickersQueue.add(new ChangedStickerQueueElement(plRequest,itemId));
    }
        
    /**
     * Wait for element.
     *
     * @return the changed sticker queue element
     */
    public ChangedStickerQueueElement waitForElement() {
        // Called once per iteration of the consumer loop in ChangedStickersService.run.
        return changedStickersQueue.waitForElement();
    }
    
    /**
     * This is a non-static inner class, so each element holds a reference to the enclosing queue.
     */
    @Data
    class ChangedStickerQueueElement {
        private PLRequest plRequest;
        private ItemId itemId;

        @ConstructorProperties({ "plRequest", "itemId" })
        public ChangedStickerQueueElement(PLRequest plRequest, ItemId itemId) {
            this.plRequest = plRequest;
            this.itemId = itemId;
        }
    }
}
