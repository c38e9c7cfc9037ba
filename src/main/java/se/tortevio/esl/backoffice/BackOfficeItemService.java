/*
 * Turns back-office command entries into global-parameter changes, item updates and item
 * deletions, and reports each outcome through lifecycle callbacks built from the entry. An item
 * update is parsed into an ItemUpdateRequest on the caller's thread and then run as a FutureTask.
 * That task either stores a timed update and queues preloads, or applies the change at once and
 * queues label updates for every linked label. Per-label callbacks are derived from the entry's
 * callbacks, so label results are reported separately from the command's result. The two static
 * date formats are shared by all threads and are only used under the isoDateFormat lock.
 */
package se.tortevio.esl.backoffice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.backoffice.exception.SyntaxErrorException;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateInfo;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.ItemUpdateResponse;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.util.CompletedFuture;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.global.ServerPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemDelete;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeSetGlobal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Service("BackOfficeItemService")
class BackOfficeItemService extends AbstractBackOfficeCommandService {

    private static final Logger log = LogManager.getLogger(BackOfficeItemService.class);

    @Autowired
    private ItemServiceInternal itemService;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

    @Autowired
    private PricerLabelServiceInternal pLSubsystem;

    @Autowired
    private DeviceCapabilityReaderInternal devCap;

    @Autowired
    private ESLConfigurationServiceInternal eslConfigurationService;

    @Autowired
    private PfiConfigurationService pfiConfigurationService;

    @Autowired
    private ServerPropertyServiceInternal serverProperty;

    @Autowired
    private BackOfficeStatisticsServiceInternal statisticsService;

    @Autowired
    private BackOfficeThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private BackOfficeSingleThreadPoolExecutor singleThreadPoolExecutor;

    @Autowired
    private BackOfficeHistoryService backOfficeHistoryService;

    /**
     * Fixed 24-hour pattern with seconds, tried first by parseDate; SimpleDateFormat is lenient by
     * default, so out-of-range fields roll over instead of failing.
     */
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Fallback format using long date and time styles of the JVM's default formatting locale, so
     * the text it accepts depends on the server locale; it is also only used under the
     * isoDateFormat lock.
     */
    private static final DateFormat localeDateFormat = SimpleDateFormat.getDateTimeInstance(
            SimpleDateFormat.LONG, SimpleDateFormat.LONG, Locale.getDefault(Locale.Category.FORMAT));

    /**
     * Reads the system parameter id and value from the entry's property updates and stores them as
     * a server property. A null key or value, or a key that is blank after trimming (for example "
     * "), is reported as a semantic error and nothing is stored. An empty value with a non-blank
     * key is accepted.
     */
    void setGlobalParameter(BackOfficeSetGlobal backofficeSetGlobal) {
        BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficeSetGlobal);
        ItemPropertyId idPropertyId = itemPropertyService.getProperty(SystemDefinedItemProperty.SYSTEM_PARAMETER_ID).getId();
        ItemPropertyId valuePropertyId = itemPropertyService.getProperty(SystemDefinedItemProperty.SYSTEM_PARAMETER_VALUE).getId();

        String key = getProperty(backofficeSetGlobal, idPropertyId);
        String value = getProperty(backofficeSetGlobal, valuePropertyId);

        if (key == null || value == null || key.trim().length() == 0) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SEMANTIC_ERROR);
            return;
        }
        serverProperty.setProperty(key, value);
        triggerAllCallbacks(lifeCycleCallbacks, ResultCode.SUCCESS);
    }

    /**
     * Parsing runs on the calling thread, so an exception thrown there reaches the caller directly
     * and no callback is triggered. The returned future yields the number of labels queued for
     * update, and 0 for rejected, timed or failed updates.
     */
    Future<Integer> itemUpdate(final BackOfficeItemUpdate entry) {
        final ItemUpdateRequest itemUpdate = parseItemUpdateCommand(entry);
        final BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(entry);

        // Reject the update if configured to and the item has no linked labels
        if (pfiConfigurationService.isRejectUpdateOnUnlinked() && pLSubsystem.getMultiLink(itemUpdate.getItemId()).isEmpty()) {
            // The check uses the item id after truncation. An already completed future lets
            // callers treat rejected and executed updates the same way.
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_NO_LABELS_LINKED);
            return new CompletedFuture<>(0);
        }

        // SyntaxErrorException comes from isTimedUpdate when VALID_FROM cannot be parsed, and its
        // own result code is reported. Any other runtime exception, including the retry limit in
        // executeNormalUpdate, is reported as a server failure and yields 0.
        FutureTask<Integer> task = new FutureTask<Integer>(() -> {
            try {
                // isTimedUpdate also removes a VALID_FROM that is not in the future, so such an
                // update runs as a normal update without that property.
                if (isTimedUpdate(itemUpdate)) {
                    return executeTimedUpdate(itemUpdate, lifeCycleCallbacks);
                } else {
                    // The command source decides whether unchanged items still refresh labels and
                    // which transmission priority label requests get.
                    return executeNormalUpdate(itemUpdate, lifeCycleCallbacks, entry.getBackOfficeCommand().getSource());
                }
            } catch (SyntaxErrorException e) {
                log.debug("L52702 : Syntax error in update.", e);
                triggerAllCallbacks(lifeCycleCallbacks, e.getResultCode());
                return 0;
            } catch (RuntimeException e) {
                log.error("L52681 : Unexpected exception when executing update.", e);
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SERVER_FAILURE);
                return 0;
            }
        });

        // Entries flagged sequential go to the single-thread pool executor, all others to the
        // shared pool.
        if (entry.isSequential())
            singleThreadPoolExecutor.execute(task);
        else
            threadPoolExecutor.execute(task);
        // The task itself is the returned future, so get() waits for the label count computed
        // inside it.
        return task;
    }

    /**
     * Runs on the calling thread and always returns 0. A missing item is rejected without calling
     * deleteItem. Whether the source is interactive is passed on to the item service.
     */
    int delete(final BackOfficeItemDelete backofficeItemDelete) {
        BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficeItemDelete);
        ItemId itemId = new ItemId(backofficeItemDelete.getItemId());

        if (!itemService.itemExists(itemId)) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            return 0;
        }

        try {
            ResultCode rc = itemService.deleteItem(itemService.getValidItemId(itemId), backofficeItemDelete.getBackOfficeCommand().getSource().isInteractive());
            // ERROR_NO_LINK is reported as success, so deleting an item with no linked labels
            // counts as a successful delete.
            if (rc.isSuccess() || rc == ResultCode.ERROR_NO_LINK)
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.SUCCESS);
            else
                triggerAllCallbacks(lifeCycleCallbacks, rc);
        } catch (Exception ex) {
            // Any exception from resolving or deleting the item is reported as a server failure
            // instead of reaching the caller.
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SERVER_FAILURE);
        }

        return 0;
    }

    /**
     * Builds the update request from raw property updates. The item id is cut to the size of the
     * ITEMID property; for example, with size 6, "1234567890" becomes "123456". Updates naming an
     * unknown property are logged and dropped, and values are cut to their property's size. sics
     * stays null when no SIC_NUMBER update is present, which means "no SIC change"; a blank SIC
     * value gives an empty list instead.
     */
    private ItemUpdateRequest parseItemUpdateCommand(BackOfficeItemUpdate itemUpdate) {
        Map<ItemPropertyName, ItemPropertyValue> itemInfo = new HashMap<>();
        List<String> sics = null;


        // Truncate item id if necessary
        String itemId = itemUpdate.getItemId();
        int itemIdSize = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getSize();
        if (itemId.length() > itemIdSize) {
            itemId = itemId.substring(0, itemIdSize);
            // The id logged here is the already truncated one.
            log.info("L52689 : Truncating item id " + itemId);
        }

        // The entry's item id must be non-null, since its length is read above.
        ValidItemId validItemId = itemService.getValidItemId(itemId);


        for (BackOfficePropertyUpdate itemPropertyUpdate : itemUpdate.getPropertyUpdates()) {
            // An update that is neither a named nor a numbered property update leaves ip null and
            // is skipped without a log line.
            ItemProperty ip = null;
            log.trace("L90169 : item property update: {}", itemPropertyUpdate);

            // Check if the property exists in the system
            if (itemPropertyUpdate instanceof BackOfficeNamedPropertyUpdate) {
                String name = ((BackOfficeNamedPropertyUpdate) itemPropertyUpdate).getName();
                ip = itemPropertyService.getProperty(name);
                if (ip == null) {
                    log.info("L52626 : Unknown item property name: {}", name);
                }
            } else if (itemPropertyUpdate instanceof BackOfficeNumberedPropertyUpdate) {
                int number = ((BackOfficeNumberedPropertyUpdate) itemPropertyUpdate).getNumber();
                ip = itemPropertyService.getProperty(number);
                if (ip == null) {
                    log.info("L52627 : Unknown item property number: {}", number);
                }
            }

            if (ip != null) {
                String value = itemPropertyUpdate.getValue();
                // When a value is too long, the first truncation in a command sets the truncated
                // flag on the shared back-office command, so the warning below is logged once per
                // data file while the info line is logged for every truncation.
                if (value.length() > ip.getSize()) {
                    value = value.substring(0, ip.getSize());
                    log.info("L52690 : Truncating item property: " + ip.getName() + " item: " + validItemId.getMasterId() + " value: " + value);
                    if (!itemUpdate.getBackOfficeCommand().isTruncated()) {
                        itemUpdate.getBackOfficeCommand().setTruncated(true);
                        log.warn("W10258 : Item data truncated (only one warning for each backoffice file): "
                                + itemUpdate.getBackOfficeCommand().getDataFileName());
                    }
                }
                SystemDefinedItemProperty systemDefinedItemProperty = ip.getSystemDefinition();

                // If the property is SIC number, split the string
                if (systemDefinedItemProperty != null &&
                        systemDefinedItemProperty == SystemDefinedItemProperty.SIC_NUMBER) {
                    // A later SIC_NUMBER update in the same entry replaces the list rather than
                    // adding to it.
                    sics = new ArrayList<>();
                    // The value is split on single whitespace characters, so "A1  B22\tC3" gives
                    // "A1", "", "B22", "C3". The empty piece is skipped, leaving three SICs, and
                    // each is cut to the item id size.
                    for (String sic : value.split("\\s")) {
                        if (!sic.isEmpty()) {
                            if (sic.length() > itemIdSize) {
                                sic = sic.substring(0, itemIdSize);
                                log.info("L52691 : Truncating sic on item: " + validItemId.getMasterId() + " value: " + value);
                            }
                            sics.add(sic);
                        }
                    }
                } else if (systemDefinedItemProperty != null &&
                        systemDefinedItemProperty == SystemDefinedItemProperty.VALID_FROM) {
                    // Timed update. No length check here.
                    itemInfo.put(new ItemPropertyName(ip.getName()), new ItemPropertyValue(ip.getId(), value));
                } else {
                    if (value.length() > ip.getSize()) {
                        log.info("L52678 : Value for item property {} on item {} was truncated.", ip.getName(), validItemId.getMasterId());
                    }
                    // Properties are keyed by name, so updating the same property twice, for
                    // example once by name and once by number, keeps only the last value.
                    itemInfo.put(new ItemPropertyName(ip.getName()), new ItemPropertyValue(ip.getId(), value));
                }
            }
        }
        // A null sics list tells the item service to leave the item's SICs alone.
        return new ItemUpdateRequest(validItemId, itemInfo, sics);
    }

    /**
     * Returns true only when VALID_FROM is present, parses, and lies strictly after the current
     * time. A past or current date is removed from the request as a side effect and false is
     * returned, so the update applies at once. An unparseable date becomes a SyntaxErrorException
     * carrying ERROR_INVALID_DATE_FORMAT.
     */
    boolean isTimedUpdate(ItemUpdateRequest itemUpdateRequest) {
        ItemPropertyId validFromProperty = itemPropertyService.getProperty(
                SystemDefinedItemProperty.VALID_FROM).getId();
        if (itemUpdateRequest.containsProperty(validFromProperty)) {
            try {
                Date validFrom = parseDate(itemUpdateRequest.getPropertyValue(validFromProperty));
                if (validFrom.after(new Date())) {
                    return true;
                } else {
                    itemUpdateRequest.removeProperty(validFromProperty);
                    return false;
                }
            } catch (ParseException e) {
                throw new SyntaxErrorException("Invalid date format for timed update.",
                        ResultCode.ERROR_INVALID_DATE_FORMAT, e);
            }
        } else {
            return false;
        }
    }

    /**
     * Rejects SIC changes, parses VALID_FROM again and stores the whole request as a timed update
     * on the item. It reports the result and then queues preloads. It always returns 0, so timed
     * updates add nothing to the label statistics.
     */
    private int executeTimedUpdate(ItemUpdateRequest itemUpdateRequest, BackOfficePlLifeCycleCallbacks lifeCycleCallbacks) {
        ItemPropertyId validFromProperty = itemPropertyService.getProperty(
                SystemDefinedItemProperty.VALID_FROM).getId();
        ItemUpdateResponse response = new ItemUpdateResponse(itemUpdateRequest.getItemId());

        // Any non-null list, even an empty one from a blank SIC value, triggers this rejection.
        if (itemUpdateRequest.getSics() != null) {
            log.debug("L52704 : Error: SIC updates and timed updates can not be combined.");
            response.setResultCode(ResultCode.ERROR_SIC_TIMED_UPDATE_ERROR);
            executeAllCallbacks(lifeCycleCallbacks, response);
            return 0;
        }

        Date validFrom;
        try {
            validFrom = parseDate(itemUpdateRequest.getPropertyValue(validFromProperty));
        } catch (ParseException e) {
            log.debug("L52705 : Invalid date format.");
            response.setResultCode(ResultCode.ERROR_INVALID_DATE_FORMAT);
            executeAllCallbacks(lifeCycleCallbacks, response);
            return 0;
        }

        // If configured, insert new items.
        // Needed for timed update to act on an existing item.
        boolean newItem = !itemService.itemExists(itemUpdateRequest.getItemId());
        try {
            if (newItem) {
                // Creates the item with no properties and no SICs so the timed update has an item
                // to attach to. The result code set by processRequestForNewItem is not checked
                // here; the outcome depends on addTimedUpdate and the SUCCESS set below.
                processRequestForNewItem(response, null, new ItemUpdateRequest(
                        itemUpdateRequest.getItemId(), Collections.emptyMap()));
            }
            itemService.addTimedUpdate(itemUpdateRequest, validFrom);
            response.setResultCode(ResultCode.SUCCESS);
            executeAllCallbacks(lifeCycleCallbacks, response);

            // Preloading is queued only after success has been reported, so the command's result
            // does not wait on label requests.
            preLoadLabels(itemUpdateRequest.getItemId(), lifeCycleCallbacks);
            return 0;
        } catch (ItemException e) {
            log.debug("L52703 : Error while updating item <" + itemUpdateRequest.getItemId() + "> in database: " + e.getMessage(), e);
            response.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            executeAllCallbacks(lifeCycleCallbacks, response);
            return 0;
        }
    }

    /**
     * Creates a missing item or applies the update to an existing one, retrying while the database
     * lock cannot be acquired. Item errors are mapped to result codes. Labels are refreshed only
     * when the item changed, and the method returns the number of label update requests queued.
     * For a new item that is 0, and no label requests are queued.
     */
    private int executeNormalUpdate(ItemUpdateRequest itemUpdateRequest,
                                    BackOfficePlLifeCycleCallbacks lifeCycleCallbacks, BackOfficeCommandSource source) {
        ItemUpdateResponse response = new ItemUpdateResponse(itemUpdateRequest.getItemId());

        boolean newItem = !itemService.itemExists(itemUpdateRequest.getItemId());

        ItemUpdateInfo info;
        int labelsUpdated = 0;
        boolean priceUpdate = false;
        if (newItem) {
            // Retry counter: the check fails for counts 0 through 99999, so the exception is
            // thrown on the 100001st lock failure, after about 1000 seconds of 10 ms sleeps.
            int i = 0;
            while (true) {
                try {
                    response = processRequestForNewItem(response, itemUpdateRequest.getSics(), itemUpdateRequest);
                    executeAllCallbacks(lifeCycleCallbacks, response);
                    break;
                } catch (CannotAcquireLockException e) {
                    if (i++ == 100000)
                        throw new PricerRuntimeException("Can not acquire db lock when updating item.", e);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // Thread.interrupted() clears the interrupt flag, so an interrupt shortens
                        // one sleep but does not end the retry loop.
                        Thread.interrupted();
                    }
                }
            }
        } else {
            try {
                // The current item is read once, before the retry loop, and the same snapshot is
                // passed to every updateItem attempt.
                Item oldItem = itemService.getItem(itemUpdateRequest.getItemId());

                int i = 0;
                while (true) {
                    try {
                        info = itemService.updateItem(itemUpdateRequest, oldItem, itemUpdateRequest.getSics());
                        break;
                    } catch (CannotAcquireLockException e) {
                        if (i++ == 100000)
                            throw new PricerRuntimeException("Can not acquire db lock when updating item.", e);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            Thread.interrupted();
                        }
                    }
                }

                // Sources marked always-update refresh labels even when the stored data did not
                // change; the price-changed flag is left as the item service reported it.
                if (source.isAlwaysUpdate()) {
                    info.setItemChanged(true);
                }

                priceUpdate = info.isPriceChanged();
                response.setPriceUpdated(priceUpdate);
                response.setItemUpdated(info.isItemChanged());
            } catch (ItemException e) {
                log.debug("D18135 : Error while updating item <{}> in database: {}", itemUpdateRequest.getItemId(), e.getMessage(), e);
                response.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
                executeAllCallbacks(lifeCycleCallbacks, response);
                return 0;
            } catch (ItemSicException e) {
                log.debug("D18341 : Error while updating item <{}> in database, sic error: {}", itemUpdateRequest.getItemId(), e.getMessage(), e);
                response.setResultCode(ResultCode.ERROR_SIC_ALREADY_EXISTS);
                executeAllCallbacks(lifeCycleCallbacks, response);
                return 0;
            } catch (ItemSicIdExistsAsItemException e) {
                log.debug("D18346 : Error while updating item <{}> in database, sic id exists as item error: ", itemUpdateRequest.getItemId(), e.getMessage(), e);
                response.setResultCode(ResultCode.ERROR_SIC_EXITS_AS_ITEMID);
                executeAllCallbacks(lifeCycleCallbacks, response);
                return 0;
            } catch (ItemNameException e) {
                log.debug("L44263 : Invalid item id: {}", itemUpdateRequest.getItemId());
                response.setResultCode(ResultCode.ERROR_SYNTAX_ERROR);
                executeAllCallbacks(lifeCycleCallbacks, response);
                return 0;
            }

            // Reaching this point means updateItem succeeded, so success is reported before any
            // label request is queued. Per-label outcomes arrive later through the label
            // callbacks.
            response.setResultCode(ResultCode.SUCCESS);
            executeAllCallbacks(lifeCycleCallbacks, response);

            // Update ESLs
            if (info.isItemChanged()) {
                labelsUpdated = updateLabels(itemUpdateRequest, lifeCycleCallbacks, info, source.isInteractive());
            }
        }
        // Labels are counted only when the price changed. For example, 3 linked labels with a
        // price change add 3, while 3 labels with only a text change add 0, although the method
        // still returns 3.
        statisticsService.incrementUpdateValues(0, 0, priceUpdate ? labelsUpdated : 0);
        return labelsUpdated;
    }

    /**
     * With no links, the history lock for this update is removed because no label callbacks will
     * follow. Otherwise every linked label is flagged dirty in one call, then one UPDATE request
     * per link is queued with a callback for that barcode. Interactive sources use the Update
     * priority and batch sources use UpdateBatch. The return value is the number of links.
     */
    private int updateLabels(ItemUpdateRequest itemUpdateRequest, BackOfficePlLifeCycleCallbacks lifeCycleCallbacks,
                             ItemUpdateInfo info, boolean isInteractive) {
        Collection<MultiLink> multiLinks = pLSubsystem.getMultiLink(itemUpdateRequest.getItemId());
        if (multiLinks.isEmpty()) {
            backOfficeHistoryService.removeUnnecessaryLock(lifeCycleCallbacks.getBackofficeUpdateEntryId());
            log.debug("D18139 : No links for item id : " + itemUpdateRequest.getItemId());
            return 0;
        }

        // All barcodes are flagged dirty before any request is queued.
        pLSubsystem.dirtyFlagEsls(multiLinks.stream().map(MultiLink::getBarcode).collect(Collectors.toList()));
        for (MultiLink multilink : multiLinks) {
            ValidESLBarcode barcode = multilink.getBarcode();
            BackOfficePlLifeCycleCallbacks labelLifeCycleCallbacks = lifeCycleCallbacksFactory.create(lifeCycleCallbacks, barcode);
            PLRequest plReq = new PLRequest(PLRequestType.UPDATE, barcode, isInteractive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch);
            plReq.setModelId(multilink.getModelId());
            plReq.setSubcell(multilink.getSubcell());
            plReq.setPriceChanged(info.isPriceChanged());
            plReq.setLifeCycleCallbacks(labelLifeCycleCallbacks);
            PLRequestQueue.getInstance().add(plReq);
        }
        return multiLinks.size();
    }

    /**
     * Queues a PRELOAD request only for linked labels whose device supports page switching and
     * whose ESL type supports preloading; other labels are skipped. With no links at all, the
     * history lock for the update is removed.
     */
    private void preLoadLabels(ItemId itemId, BackOfficePlLifeCycleCallbacks lifeCycleCallbacks) {
        Collection<MultiLink> links = pLSubsystem.getMultiLink(itemId);
        if (links.isEmpty()) {
            backOfficeHistoryService.removeUnnecessaryLock(lifeCycleCallbacks.getBackofficeUpdateEntryId());
        } else {
            for (MultiLink link : links) {
                ValidESLBarcode barcode = link.getBarcode();
                // The driver type read from the device capabilities selects the ESL type
                // configuration that decides preloading support.
                EslDriverType driverType = devCap.getDeviceCapabilities(barcode).getDriverType();
                ESLType eslType = eslConfigurationService.getType(driverType.getType());
                if (PricerLabel.isPageSwitchingSupported(barcode, devCap)
                        && eslType.isSupportsPreloading(barcode)) {
                    BackOfficePlLifeCycleCallbacks labelLifeCycleCallbacks = lifeCycleCallbacksFactory.create(lifeCycleCallbacks, barcode);
                    PLRequest request = new PLRequest(PLRequestType.PRELOAD, barcode, TransmissionPriority.Preload);
                    request.setModelId(link.getModelId());
                    request.setSubcell(link.getSubcell());
                    request.setLifeCycleCallbacks(labelLifeCycleCallbacks);
                    PLRequestQueue.getInstance().add(request);
                }
            }
        }
    }


    /**
     * Creates the item only when the unknown-item setting equals "Install" exactly
     * (case-sensitive); otherwise the item is reported as missing. The passed response is updated
     * and returned. Known item exceptions become result codes. CannotAcquireLockException is not
     * caught here, so the retry loop in executeNormalUpdate sees it.
     */
    private ItemUpdateResponse processRequestForNewItem(ItemUpdateResponse pfiResponse, List<String> sics, ItemUpdateRequest oItemUpdateRequest) {

        if (!"Install".equals(pfiConfigurationService.getUnknownItemInUpdate())) {
            pfiResponse.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
            return pfiResponse;
        }

        try {
            final ItemUpdateInfo info = itemService.createNewItem(oItemUpdateRequest, sics);

            // SUCCESS_NEW_ITEM is kept apart from plain SUCCESS so callbacks can tell that the
            // item was created.
            pfiResponse.setResultCode(ResultCode.SUCCESS_NEW_ITEM);
            pfiResponse.setItemUpdated(info.isItemChanged());
            pfiResponse.setPriceUpdated(info.isPriceChanged());

        } catch (ItemException e) {
            log.error("E18134 : Error in inserting new item " + oItemUpdateRequest.getItemId(), e);
            pfiResponse.setResultCode(ResultCode.ERROR_ITEM_DOES_NOT_EXIST);

        } catch (ItemSicException e) {
            log.debug("D18342 : Error while updating item <" + oItemUpdateRequest.getItemId() + "> in database, sic error: " + e.getMessage(), e);
            pfiResponse.setResultCode(ResultCode.ERROR_SIC_ALREADY_EXISTS);

        } catch (ItemItemIdExistsAsSicException e) {
            log.debug("D18347 : Internal error. Error while updating item <" + oItemUpdateRequest.getItemId() + "> in database, sic error (itemid exists as sic): " + e.getMessage(), e);
            pfiResponse.setResultCode(ResultCode.ERROR_ITEMID_EXISTS_AS_SIC);

        } catch (ItemSicIdExistsAsItemException e) {
            log.debug("D18348 : Error while updating item <" + oItemUpdateRequest.getItemId() + "> in database, sic error (sic id exists as item): " + e.getMessage(), e);
            pfiResponse.setResultCode(ResultCode.ERROR_SIC_EXITS_AS_ITEMID);

        } catch (ItemNameException e) {
            log.debug("L44262 : Invalid item id: {}", oItemUpdateRequest.getItemId());
            pfiResponse.setResultCode(ResultCode.ERROR_SYNTAX_ERROR);
        }
        return pfiResponse;
    }

    /**
     * Passes the result code and the price-updated flag to every callback.
     */
    private void executeAllCallbacks(PLLifeCycleCallbacks
                                             lifeCycleCallbacks, ItemUpdateResponse
                                             response) {
        triggerAllCallbacks(lifeCycleCallbacks,
                response.getResultCode(),
                response.isPriceUpdated());
    }

    /**
     * Tries the fixed pattern first and falls back to the locale format; if both fail, the second
     * ParseException reaches the caller. parse(String) reads from the start of the text, so
     * trailing characters after a valid date are ignored.
     */
    private Date parseDate(String dateString) throws ParseException {
        // The shared formats are not thread-safe and updates run on a thread pool
        synchronized (isoDateFormat) {
            try {
                return isoDateFormat.parse(dateString);
            } catch (ParseException e) {
                // The locale format is also used under the isoDateFormat lock, so both formats are
                // used by only one thread at a time.
                return localeDateFormat.parse(dateString);
            }
        }
    }

    /**
     * Reports the result code already stored on an entry that could not be parsed, through
     * callbacks built from that entry.
     */
    public void handleParsingError(BackOfficeCommandEntry entry) {
        PLLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(entry);
        triggerAllCallbacks(lifeCycleCallbacks, entry.getResultCode());
    }

}
