package se.tortevio.printstickers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.item.ItemDBManager;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.print.PrintBatch;
import se.tortevio.serverapi.print.PrintRequest;

/**
 * Class service to handle with explicit stickers requests.
 */
@Service("ChangedStickersService")
public class ChangedStickersService implements Runnable {

    /** Log for this class. */
    private static final Logger log = LogManager.getLogger(ChangedStickersService.class);

    /** The batch container lock. */
    private ReentrantLock batchContainerLock = new ReentrantLock();
    
    /** Reference to the queue to listen in order to process changed stickers requests. */
    private final ChangedStickersQueue csq;
    
    /** The system parameter. */
    private final SystemParameterInternal systemParameter;
    
    /*** The collection to store requests per model id by batches. */
    private Map<ConfigId, PrintBatch> batchContainer = new HashMap<>();
    
    /**
     * Constructor for this class.
     *
     * @param csq the csq
     * @param systemParameter the system parameter
     */
    @Autowired
    public ChangedStickersService(ChangedStickersQueue csq, SystemParameterInternal systemParameter) {
        this.csq = csq;
        this.systemParameter = systemParameter;
    }

    /**
     * Method to create auto print overlay.
     *
     * @param plRequest the pl request
     * @param itemId the item id
     */
    private void createAutoPrintOverlay(PLRequest plRequest, ItemId itemId) {
        
        PrintRequest currentPrintReq = null;
        
        // The lock guards batchContainer. It is shared between the consumer thread and callers of
        // removeChangedStickerBatchFromMemory.
        batchContainerLock.lock();
        try {
            //Retrieve old batch for this model id
            PrintBatch batch;
            
            // One batch is kept per model id, so later changes for the same model go into the same
            // batch.
            if(batchContainer.containsKey(plRequest.getModelId())) {
                batch = batchContainer.get(plRequest.getModelId());
                
                //Check if this batch already contains this item, if not create a request for it.
                currentPrintReq = batch.getRequests().stream().filter(r->r.getItemId().getItemId().equals(itemId.getItemId())).findFirst().orElse(null);
            } else {
                // A new batch has batchId 0 and goes into batchContainer only after a successful
                // save gives it an id. If the save fails, the next request builds a fresh batch.
                batch = new PrintBatch(generateChangedStickersBatchName(plRequest), "", "", 0, null);
                batch.setRequests(new LinkedList<>());
            }
            
            // The copy count is the number of labels linked to the item for this model. It
            // replaces any earlier count instead of adding to it.
            int numOfCopiesForItem = getNumOfCopiesForItem(plRequest, itemId);
            
            if(currentPrintReq == null) {
                currentPrintReq = new PrintRequest(new ItemId(itemId.getItemId()), plRequest.getModelId(), numOfCopiesForItem);
                batch.getRequests().add(currentPrintReq);
            } else {
                currentPrintReq.setNumOfCopies(numOfCopiesForItem);
            }
    
            //Save batch
            try {
                // The whole batch is saved each time, not just the new or changed request.
                List<PrintOverlayRequest> dbRequests = PricerApplicationContextHolder.getBean(StickersServiceInternal.class).saveStickers(batch);
                saveDBInformationInMemory(dbRequests, currentPrintReq, batch);
            } catch (PrintStickersException e) {
                // Save errors are logged and dropped. An already stored batch keeps the new
                // request in memory anyway.
                log.error("E90038 : Problem in saving batch: {}", e.getMessage(), e);
            }
        } finally {
            batchContainerLock.unlock();
        }
    }


    /**
     * Method to save Db information in memory.
     *
     * @param dbRequests the db requests
     * @param printReq the print request
     * @param batch the batch
     */
    private void saveDBInformationInMemory(List<PrintOverlayRequest> dbRequests,
            PrintRequest printReq,
            PrintBatch batch) {
        //Update request id
        if(printReq.getRequestId() <= 0) {
            // If several rows match the item ignoring case, the last one's request id wins.
            dbRequests.stream().filter((dbReq) -> { return dbReq.getItemID().equalsIgnoreCase(printReq.getItemId().getItemId()); }).forEach((dbReq) -> {
                printReq.setRequestId(dbReq.getRequestID());
            });
        }
        
        //Update the batchId
        if(batch.getBatchId()<=0) {
            // The batch id and model key come from the first row. An empty list throws
            // IndexOutOfBoundsException.
            batch.setBatchId(dbRequests.get(0).getBatchID().getBatchID());
            batchContainer.put(new ConfigId(dbRequests.get(0).getModelID().intValue()), batch);
        }
    }


    /**
     * Method to generate batch name for changed stickers.
     *
     * @param plRequest the print request
     * @return the string
     */
    private String generateChangedStickersBatchName(PLRequest plRequest) {
        // The suffix parameter is a SimpleDateFormat pattern. With prefix "AUTO" and model "M1",
        // the name is "AUTO_M1_" followed by the formatted current time.
        String dateSuffix = new SimpleDateFormat(systemParameter.getString(SystemParameters.AUTO_PRINT_BATCH_SUFFIX)).format(new Date());
        String modelName = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class).getModel(plRequest.getModelId()).getName();
        return systemParameter.getString(SystemParameters.AUTO_PRINT_BATCH_PREFIX) + "_" + modelName + "_" + dateSuffix;
}

    /**
     * Method to obtain number of labels or copies for an item.
     *
     * @param printReq the print request
     * @param itemId the item id
     * @return the num of copies for item
     */
    private int getNumOfCopiesForItem(PLRequest printReq, ItemId itemId) {
        try {
            // If the item does not exist, the method falls through and returns one copy.
            return ItemDBManager.getSingleton().getNumberOfLinkedLabels(itemId, printReq.getModelId());
        } catch (ItemNotExistException e) {
            log.error("E90066 : Problem in finding the amount of labels that linked to the item ",e);
        }
        return 1;
    }

    /**
     * Removes the batch with the given id from memory.
     *
     * @param batchID the batch id
     */
    public void removeChangedStickerBatchFromMemory(int batchID) {
        batchContainerLock.lock();
        try {
            //CHECK IN THE BATCH CONTAINER
            for(Map.Entry<ConfigId, PrintBatch> entry: batchContainer.entrySet()) {
                // The loop returns right after the remove, so the iteration never continues over a
                // modified map. Only the first batch with this id is removed.
                if(entry.getValue().getBatchId() == batchID) {
                    batchContainer.remove(entry.getKey());
                    return;
                }
            }
        } finally {
            batchContainerLock.unlock();
        }
    }    

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The loop never ends. Exceptions are caught per element, so one bad request does not stop
        // the consumer.
        while (true) {
            try {
                ChangedStickersQueue.ChangedStickerQueueElement element = csq.waitForElement();
                createAutoPrintOverlay(element.getPlRequest(), element.getItemId());

            } catch (Exception e) {
                log.error("E90194 : Exception in processing changed sticker request.", e);
            }
        } 
    }

    
}
