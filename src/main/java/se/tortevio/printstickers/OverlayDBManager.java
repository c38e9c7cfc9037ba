/*
 * Persists, reads and deletes print batches and print overlay requests through two DAOs held by
 * one lazily created shared instance. Write methods place their DAO calls between
 * requireTransaction and endTransaction from the base class, while the read methods call the DAOs
 * directly. Handled failures are logged with an error code instead of being rethrown, and the
 * batch lookups return null when a batch is missing.
 */
package se.tortevio.printstickers;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.PrintBatchInfoDAO;
import se.tortevio.jpa.dao.PrintRequestDAO;
import se.tortevio.jpa.entity.PrintBatchInfo;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerNoResultException;
import se.tortevio.serverapi.print.PrintRequest;

public final class OverlayDBManager extends TransactionBaseImpl {

    private static final Logger log = LogManager.getLogger(OverlayDBManager.class);

    /**
     * Volatile is needed for the double-checked locking below, so a thread that skips the lock
     * still sees a fully constructed instance.
     */
    private static volatile OverlayDBManager theSingleton = null;
    private PrintBatchInfoDAO pbInfoDAO = null;
    private PrintRequestDAO pRequestDAO = null;

    private OverlayDBManager() {
        pbInfoDAO = new PrintBatchInfoDAO();
        pRequestDAO = new PrintRequestDAO();
    }

    public static OverlayDBManager getSingleton() {
        if (theSingleton == null) {
            synchronized (OverlayDBManager.class) {
                // The second null check inside the lock makes sure two threads that both passed
                // the first check create only one instance.
                if (theSingleton == null) {
                    theSingleton = new OverlayDBManager();
                }
            }
        }
        return theSingleton;
    }

    public void saveBatch(PrintBatchInfo batch) {
        try {
            requireTransaction();
            pbInfoDAO.persist(batch, false);
        } catch (PricerEntityExistsException e) {
            // The rollback runs first, and the finally block still ends the transaction
            // afterwards.
            rollbackTransaction();
            log.error("E90021 : problem in saving batch info", e);
            return;
        } finally {
            endTransaction();
        }
    }

    public void saveToDB(List<PrintOverlayRequest> requests) {
        try {
            requireTransaction();
            // All requests share one transaction, and a duplicate entity stops the loop, so the
            // requests after it are not persisted.
            for (PrintOverlayRequest req : requests) {
                pRequestDAO.persist(req, false);
            }
        } catch (PricerEntityExistsException e) {
            log.error("E90073 : problem in saving Print Requests", e);
            return;
        } finally {
            endTransaction();
        }
    }

    public void deletePrintBatches(List<Integer> batchIds) {

        // All deletions share one transaction, and each ID has its own try block. With IDs 4, 7
        // and 9 where 7 is missing, the error for 7 is logged and 4 and 9 are still removed.
        requireTransaction();
        for (Integer batchId : batchIds) {
            try {
                PrintBatchInfo foundBatch = pbInfoDAO.find(batchId, true);
                pbInfoDAO.remove(foundBatch);
            } catch (PricerNoResultException e) {
                log.error("E90018 : Failed to find the batch Id " + batchId, e);
                e.printStackTrace();
            } catch (PricerDBException e) {
                log.error("E90019 : Failed to delete batch Id " + batchId, e);
            }
        }
        endTransaction();
    }

    public void deletePrintRequests(List<PrintRequest> requests) {

        requireTransaction();
        // Requests are matched to stored entities by getRequestId. The final catch-all keeps any
        // other exception from ending the loop early.
        for (PrintRequest req : requests) {
            try {
                PrintOverlayRequest foundedRequest = pRequestDAO.find(req.getRequestId(), true);
                pRequestDAO.remove(foundedRequest);
            } catch (PricerNoResultException e) {
                log.error("E90028 : Failed to find the Request Id " + req.getRequestId(), e);
                e.printStackTrace();
            } catch (PricerDBException e) {
                log.error("E90029 : Failed to delete Request Id " + req.getRequestId() + " in the DB", e);
            } catch (Exception e) {
                log.error("E90030 : Failed to delete Request Id " + req.getRequestId(), e);
            }
        }
        endTransaction();
    }

    /*
     * get all Batches
     */
    List<PrintBatchInfo> getAllBatches() {
        // Reads like this one run without the transaction calls used by the write methods.
        return pbInfoDAO.getAll();
    }

    /*
     * get all print requests of a batch
     */
    public List<PrintOverlayRequest> getPrintBatchInfo(int batchId) {
        try {
            // The batch entity is looked up first because the request DAO queries by entity, not
            // by ID. A missing batch yields null rather than an empty list.
            PrintBatchInfo foundedBatch = pbInfoDAO.find(batchId, true);
            return pRequestDAO.findAllFromBatch(foundedBatch);
        } catch (PricerNoResultException e) {
            log.error("E90017 : Failed to find batch", e);
            return null;
        }
    }

    public PrintBatchInfo getPrintBatchInfoObj(int batchId) {
        try {
            // Returns null rather than throwing when no batch has this ID.
            return pbInfoDAO.find(batchId, true);
        } catch (PricerNoResultException e) {
            log.error("E90020 : Failed to find batch", e);
            return null;
        }
    }

    public void saveModifiedPrintRequests(List<PrintOverlayRequest> changedList, List<PrintOverlayRequest> NewList) {
        // Changed requests are merged in one transaction. Any exception stops merging at that
        // request and is logged. New requests are then saved in a separate transaction through
        // saveToDB, and a null list skips that step.
        requireTransaction();
        try {
            for (PrintOverlayRequest req : changedList) {
                pRequestDAO.merge(req);
            }
        } catch (Exception e) {
            log.error("E90022 : Failed to modify print Requests", e);
        } finally {
            endTransaction();
        }
        if (NewList != null) {
            saveToDB(NewList);
        }
    }

    public void deleteOldBatches(Date oldestDate) {

        requireTransaction();
        try {
            // Bulk removal of batches older than the given date, delegated to the DAO; any
            // exception is logged and swallowed.
            pbInfoDAO.deleteOldBatches(oldestDate);
        } catch (Exception e) {
            log.error("E90052 : Failed to delete old Batches", e);
            return;
        } finally {
            endTransaction();
        }
    }

}
