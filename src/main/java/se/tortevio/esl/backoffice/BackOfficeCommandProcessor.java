/*
 * Runs one queued back office command by streaming its entry ids from the database in id order,
 * loading each entry and sending it to the item, ESL, print or pick list service that matches its
 * type. Each unprocessed entry gets a history row, saved on the shared thread pool while its
 * command runs. A second pooled task then records how many labels the entry affected. Progress,
 * entry count and file names are published through the server status service while the loop runs.
 * Print and pick list work is collected and sent as one batch after the loop, and the command is
 * then marked processed unless the thread was interrupted.
 */
package se.tortevio.esl.backoffice;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemDelete;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeLed;
import se.tortevio.jpa.entity.backoffice.BackOfficeLink;
import se.tortevio.jpa.entity.backoffice.BackOfficeLinkUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePrint;
import se.tortevio.jpa.entity.backoffice.BackOfficeRefresh;
import se.tortevio.jpa.entity.backoffice.BackOfficeSetGlobal;
import se.tortevio.jpa.entity.backoffice.BackOfficeUnlink;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandEntryHistory;
import se.tortevio.jpa.entity.backoffice.history.BackOfficeCommandHistory;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;

@Service("BackOfficeCommandProcessor")
/**
 * @summary Processes back office commands
 */
public class BackOfficeCommandProcessor {

	private final static Logger log = LogManager.getLogger(BackOfficeCommandProcessor.class);
	@Autowired
	private BackOfficeCommandService backOfficeCommandService;

	@Autowired
	private BackOfficeCommandEntryService backOfficeCommandEntryService;

	@Autowired
	private ServerStatusServiceInternal serverStatusService;

	@Autowired
	private BackOfficeItemService backofficeItemService;

	@Autowired
	private BackOfficeEslService backofficeEslService;

    @Autowired
    private BackOfficePrintService backofficePrintService;

    @Autowired
    private BackOfficePickListService backofficePickListService;

	@Autowired
	private BackOfficeHistoryService backOfficeHistoryService;

	@Autowired
	private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private BackOfficeStatisticsServiceInternal statisticsService;

    @Autowired
    private PricerLabelValidationService validationService;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private BackOfficeThreadPoolExecutor threadPoolExecutor;

    /**
     * Returns the total labels affected and items changed. Item updates report their label counts
     * through futures, which are added to the total as they are drained, so the total is complete
     * only once every future has been read.
     */
    CommandResult process(final BackOfficeCommand updateRequest) {
        log.info("L52684 : Started processing back office command: " + updateRequest.getId());
        // Both preprocessing steps run before the entries are counted and scanned, so the count
        // and the scan see their results.
        backOfficeCommandEntryService.preprocessDuplicatedSics(updateRequest);
        backOfficeCommandEntryService.preprocessDuplicatedItems(updateRequest);
        // A page of size one is requested only for its total element count, which becomes the
        // entry count published as the number of entries.
        final Page<BackOfficeCommandEntry> page = backOfficeCommandEntryService.getByBackOfficeCommand(updateRequest, new PageRequest(0, 1, new Sort("id")));
        final int rows = (int) page.getTotalElements();
        int progress = 0;
        int itemsChangedTotal = 0;
        int labelsAffectedTotal = 0;

        boolean printRequests = false;
        boolean pickList = false;
        boolean interrupted = false;

		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_NUMBER_OF_ENTRIES, rows);
		String dataFileName = null;
		// Only the last path element is published, so "/in/items.csv" becomes "items.csv". A null
		// name is published as null.
		if (updateRequest.getDataFileName() != null){
			dataFileName = (new File(updateRequest.getDataFileName())).toPath().getFileName().toString();
		}
		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.DATAFILE_NAME, dataFileName);

		String messageFileName = null;
		if (updateRequest.getMessageFileName() != null){
			messageFileName = (new File(updateRequest.getMessageFileName())).toPath().getFileName().toString();
		}
		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.MESSAGEFILE_NAME, messageFileName);

        // One command history row is saved up front. Each entry history links to it, and it is
        // marked done at the end.
        BackOfficeCommandHistory commandHistory = backOfficeHistoryService.saveBackOfficeCommandHistory(new BackOfficeCommandHistory(updateRequest, dateTimeService.getCurrentDate()));

        List<Future<Integer>> labelsAffectedFutures = new LinkedList<>();
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            statement.setFetchSize(Integer.MIN_VALUE);
            // Only ids are read from the cursor, and each entry is loaded separately with
            // find(id). Ordering by ID fixes the order in which entries are applied.
            try (ResultSet rs = statement.executeQuery("SELECT ID FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=" + updateRequest.getId() + " ORDER BY ID")) {
                for (; rs.next(); ) {
                    long id = rs.getLong(1);
                    BackOfficeCommandEntry entry = backOfficeCommandEntryService.find(id);
                    // The status update interval widens as progress grows. Up to 5000 it is every
                    // 400 entries, up to 50000 every 1000, and beyond that every 5000. For
                    // example, progress 6000 gives an interval of 1000, and 6000 % 1000 == 0
                    // triggers an update.
                    int interval = 400;
                    if (progress > 50000) {
                        interval = 5000;
                    } else if (progress > 5000) {
                        interval = 1000;
                    }
                    if (progress % interval == 0) {
                        serverStatusService.updateBackOfficeCommandHistory(updateRequest.getId());
                    }
                    // Every 1000 entries, the oldest item-update futures are read and removed
                    // until only 50 remain. With 70 pending, the first 20 are waited on in order
                    // and their counts added. This blocks the loop until those updates finish and
                    // keeps the list bounded.
                    if (progress % 1000 == 0) {
                        Iterator<Future<Integer>> labelsAffectedFutureIterator = labelsAffectedFutures.iterator();
                        while (labelsAffectedFutureIterator.hasNext() && labelsAffectedFutures.size() > 50) {
                            Future<Integer> labelsAffectedFuture = labelsAffectedFutureIterator.next();
                            labelsAffectedFutureIterator.remove();
                            try {
                                labelsAffectedTotal += labelsAffectedFuture.get();
                            } catch (InterruptedException | ExecutionException futureException) {
                                log.error("L44640 : Failed to get number of affected labels.", futureException);
                            }
                        }
                    }

                    serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROGRESS, progress);
                    progress++;
                    int labelsAffected = 0;
                    int itemsChanged = 0;
                    // An entry that already carries a result code failed parsing and is only
                    // reported. An entry already marked processed is skipped. Neither is counted.
                    if (entry.getResultCode() != null) {
                        backofficeItemService.handleParsingError(entry);
                    } else if (entry.isProcessed()) {
                        // Just ignore, already handled.
                    } else {
                        // The history row is saved on the pool while the command runs on this
                        // thread. prepareAdd is called here first, and afterAdd is called only
                        // after the save in the task.
                        backOfficeHistoryService.prepareAdd(entry);
                        FutureTask<BackOfficeCommandEntryHistory> historyFutureTask = new FutureTask<>(() -> {
                            BackOfficeCommandEntryHistory savedEntryHistory =backOfficeHistoryService.saveBackOfficeCommandEntryHistory(new BackOfficeCommandEntryHistory(entry, commandHistory));
                            backOfficeHistoryService.afterAdd(entry);
                            return savedEntryHistory;
                        });
                        threadPoolExecutor.execute(historyFutureTask);
                        Future<Integer> labelsAffectedFuture = null;
                        try {
                            boolean barcodeOK = true;
                            // Barcode check for ESL commands
                            if (entry instanceof BackOfficeEslCommand && ((BackOfficeEslCommand) entry).getBarcode() != null) {
                                try {
                                    ValidESLBarcode valid = new ValidESLBarcode(((BackOfficeEslCommand)entry).getBarcode());
                                    if (!validationService.validateDeviceType(valid)) {
                                        triggerErrorCallbacks(entry, ResultCode.ERROR_INVALID_PL_PRODUCT);
                                        barcodeOK = false;
                                    }
                                } catch (InvalidBarcodeException barcodeException) {
                                    triggerErrorCallbacks(entry, ResultCode.ERROR_INVALID_BARCODE);
                                    barcodeOK = false;
                                }
                            }
                            if (barcodeOK) {
                                // Types are tested in this order, so the first matching branch
                                // wins. Link, unlink, ESL update and link update each count one
                                // label. Delete and LED add the count the service returns. Refresh
                                // and set-global count none. An item update counts its labels
                                // later through its future.
                                if (entry instanceof BackOfficeItemUpdate) {
                                    labelsAffectedFuture = backofficeItemService.itemUpdate((BackOfficeItemUpdate) entry);
                                    labelsAffectedFutures.add(labelsAffectedFuture);
                                    itemsChanged++;
                                } else if (entry instanceof BackOfficeLink) {
                                    backofficeEslService.link((BackOfficeLink) entry);
                                    labelsAffected++;
                                } else if (entry instanceof BackOfficeUnlink) {
                                    backofficeEslService.unlink((BackOfficeUnlink) entry);
                                    labelsAffected++;
                                } else if (entry instanceof BackOfficeRefresh) {
                                    backofficeEslService.refresh((BackOfficeRefresh) entry);
                                } else if (entry instanceof BackOfficeSetGlobal) {
                                    backofficeItemService.setGlobalParameter((BackOfficeSetGlobal) entry);
                                } else if (entry instanceof BackOfficeEslUpdate) {
                                    backofficeEslService.update((BackOfficeEslUpdate) entry);
                                    labelsAffected++;
                                } else if (entry instanceof BackOfficeItemDelete) {
                                    labelsAffected += backofficeItemService.delete((BackOfficeItemDelete) entry);
                                    itemsChanged++;
                                } else if (entry instanceof BackOfficePrint) {
                                    backofficePrintService.print((BackOfficePrint)entry);
                                    // Print and pick list entries only set flags here. The batches
                                    // are sent once after the loop.
                                    printRequests = true;
                                } else if (entry instanceof BackOfficePickListEntry) {
                                    backofficePickListService.addPickList((BackOfficePickListEntry) entry);
                                    pickList = true;
                                } else if (entry instanceof BackOfficeLinkUpdate) {
                                    backofficeEslService.updateLink((BackOfficeLinkUpdate) entry);
                                    labelsAffected++;
                                } else if (entry instanceof BackOfficeLed) {
                                    labelsAffected += backofficeEslService.updateLed((BackOfficeLed) entry);
                                } else {
                                    triggerErrorCallbacks(entry);
                                    log.error("L52682 : Unknown command type.");
                                }

                            }
                        } catch (RuntimeException runtimeException) {
                            log.error("L52707 : Unknown problem when executing back office task.", runtimeException);
                            triggerErrorCallbacks(entry);
                        }
                        final int labelsAffectedFinal = labelsAffected;
                        final Future<Integer> labelsAffectedFutureFinal = labelsAffectedFuture;
                        // Blocks until this entry's history row is saved. If saving failed, the
                        // error is logged and the remaining entries still run.
                        BackOfficeCommandEntryHistory savedHistory = null;
                        try {
                            // An interruption while waiting here is not caught by this try. It
                            // ends the whole loop through the outer InterruptedException handler.
                            savedHistory = historyFutureTask.get();
                        } catch (ExecutionException historyException) {
                            log.error("L44644 : Unknown problem when executing back office task.", historyException);
                        }
                        final BackOfficeCommandEntryHistory entryHistory = savedHistory;
                        // Runs on the pool so this loop does not wait for the item update to
                        // finish. It adds the future's count to the direct count and stores the
                        // sum on the entry's history row. If the history save failed, no row is
                        // updated.
                        threadPoolExecutor.execute(() -> {
                            int labelsAffectedIncludingItemUpdates = labelsAffectedFinal;
                            if (labelsAffectedFutureFinal != null) {
                                try {
                                    labelsAffectedIncludingItemUpdates += labelsAffectedFutureFinal.get();
                                } catch (InterruptedException | ExecutionException labelsFailure) {
                                    log.error("L45036 : Unable to calculate affected labels.", labelsFailure);
                                }
                            }
                            if (entryHistory != null) {
                                backOfficeHistoryService.setLabelsAffected(entryHistory, labelsAffectedIncludingItemUpdates);
                            }
                        });
                    }
                    // Statistics get only the direct label count. Labels counted through
                    // item-update futures are added to the returned total but not passed here.
                    statisticsService.incrementUpdateValues(itemsChanged, labelsAffected, 0);
                    itemsChangedTotal += itemsChanged;
                    labelsAffectedTotal += labelsAffected;
                }
            } catch (InterruptedException queryException) {
                log.error("L44644 : Unknown problem when executing back office task.", queryException);
                Thread.currentThread().interrupt();
                interrupted = true;
            }
        } catch (SQLException sqlException) {
            log.error("L44642 : SQL exception when processing back office command.", sqlException);
        }
        // Any futures still pending after the loop are waited on here. This also runs after an SQL
        // failure or an interruption.
        for (Future<Integer> labelsAffectedFuture : labelsAffectedFutures) {
            try {
                labelsAffectedTotal += labelsAffectedFuture.get();
            } catch (InterruptedException | ExecutionException futureException) {
                log.error("L44641 : Failed to get number of affected labels.", futureException);
            }
        }

        // Send the print request in single batch
        if (printRequests) {
            backofficePrintService.queuePrintBatch();
        }
        // Send picklist command batch
        if (pickList) {
            backofficePickListService.addPickList();
        }
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROGRESS, progress);
        // This is also reached after an SQLException, so the command is marked processed then too.
        // After an interruption it is left unprocessed so its remaining entries can run later.
        if (!interrupted) {
            backOfficeCommandService.setProcessed(updateRequest);

            // Set history as done
            backOfficeHistoryService.setDone(commandHistory);
        }

        return new CommandResult(labelsAffectedTotal, itemsChangedTotal);
    }

    /**
     * Uses ERROR_SERVER_FAILURE when no specific code applies.
     */
    private void triggerErrorCallbacks(BackOfficeCommandEntry entry) {
        triggerErrorCallbacks(entry, ResultCode.ERROR_SERVER_FAILURE);
    }

    private void triggerErrorCallbacks(BackOfficeCommandEntry entry, ResultCode code) {
        // Builds the entry's lifecycle callbacks and fires all of them with the given code and a
        // null second argument.
        PLLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(entry);
        lifeCycleCallbacks.callAllCallbacks(code, null);
    }
}
