/*
 * Turns back-office commands (link, unlink, refresh all, ESL update, link update and LED flash)
 * into calls on the label service, reading each command's parameters as values keyed by
 * system-defined item property ids through the inherited getProperty. Each command method first
 * gets a callbacks object for that command from the factory, then validates the barcode and parses
 * the properties, then calls the label service. Most failures become a ResultCode passed to
 * triggerAllCallbacks instead of an exception. Linking can first create a missing item unless
 * configuration requires it to exist, and the result then becomes SUCCESS_NEW_ITEM. Property ids
 * are looked up again through the item property service on every call.
 */
package se.tortevio.esl.backoffice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.exception.SyntaxErrorException;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.item.ItemLinkRequest;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeLed;
import se.tortevio.jpa.entity.backoffice.BackOfficeLink;
import se.tortevio.jpa.entity.backoffice.BackOfficeLinkUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeRefresh;
import se.tortevio.jpa.entity.backoffice.BackOfficeUnlink;
import se.tortevio.license.NotLicensedException;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLException;
import se.tortevio.pricerlabel.PLLifeCycleCallbacks;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;

/**
 * A service to interact with ESLs via the back office.
 */
@Service("BackOfficeEslService")
class BackOfficeEslService extends AbstractBackOfficeCommandService {

    private static final Logger log = LogManager.getLogger(BackOfficeEslService.class);

    @Autowired
    private ItemServiceInternal itemService;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private ESLConfigurationServiceInternal configService;

    @Autowired
    private PfiConfigurationService pfiConfigurationService;

    /**
     * Builds the callback object for each command; every result code produced in this class is
     * reported through such an object.
     */
    @Autowired
    private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

    @Autowired
    private PricerLabelServiceInternal pricerLabelService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Links an ESL.
     * @param backofficeLink Link request.
     */
    void link(BackOfficeLink backofficeLink) {
        // Created before the try so that every catch block below can report its result code
        // through it.
        BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficeLink);
        try {
            // The ValidESLBarcode constructor throws InvalidBarcodeException for a barcode it
            // rejects, which the last catch turns into ERROR_INVALID_BARCODE.
            ValidESLBarcode barcode = new ValidESLBarcode(backofficeLink.getBarcode());
            lifeCycleCallbacks.setBarcode(barcode);
            ValidItemId itemId = itemService.getValidItemId(backofficeLink.getItemId());
            String subcell = getSubcell(backofficeLink);
            // getLinkOrder throws SyntaxErrorException for a non-numeric link order, handled by
            // the first catch.
            Integer linkOrder = getLinkOrder(backofficeLink);
            List<PropertyValue> eslProperties = getEslProperties(backofficeLink);
            List<PropertyValue> linkProperties = getLinkProperties(backofficeLink);
            // Label properties come first and the facings property after them, joined into one
            // list for the link request.
            List<PropertyValue> properties = ListUtils.union(eslProperties, linkProperties);
            // A missing visibility property counts as visible.
            boolean visible = getVisible(backofficeLink);
            ItemLinkRequest linkRequest = new ItemLinkRequest(itemId, barcode.getBarcode(), backofficeLink.getModel(), subcell, linkOrder, properties, visible);
            // The command source's interactive flag is passed through unchanged to the label
            // service.
            link(linkRequest, lifeCycleCallbacks, backofficeLink.getBackOfficeCommand().getSource().isInteractive());
        } catch (SyntaxErrorException e) {
            log.error("L52695 : Syntax error when executing link.", e);
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SYNTAX_ERROR);
        } catch (RuntimeException e) {
            log.error("L52696 : Unexpected exception when executing link.", e);
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SERVER_FAILURE);
        } catch (InvalidBarcodeException ex) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_BARCODE);
        }
    }


    /**
     * Unlinks an ESL.
     * @param backofficeUnlink Unlink request.
     */
    void unlink(BackOfficeUnlink backofficeUnlink) {
        BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficeUnlink);
        try {
            // The barcode is optional here, so that an unlink can also be addressed by item id
            // alone.
            ValidESLBarcode barcode = null;
            if (backofficeUnlink.getBarcode() != null) {
                barcode = new ValidESLBarcode(backofficeUnlink.getBarcode());
            }
            // When unlinking by item, the callbacks get a null barcode.
            lifeCycleCallbacks.setBarcode(barcode);
            String subcell = getSubcell(backofficeUnlink);
            Integer linkOrder = getLinkOrder(backofficeUnlink);
            ValidItemId itemId = null;
            if (backofficeUnlink.getItemId() != null) {
                itemId = itemService.getValidItemId(backofficeUnlink.getItemId());
            }
            // Needs either a barcode or a concrete item id; for example, no barcode and item id "
            // * " trims to "*" and is rejected as a syntax error, as is a blank item id.
            if (barcode == null && (itemId == null || itemId.getItemId().trim().length() == 0 || itemId.getItemId().trim().equals("*"))) {
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SYNTAX_ERROR);
                // This early return skips the postCheckPostCommit call at the end of the method,
                // which every other path reaches, including both catch blocks.
                return;
            }
            // The raw barcode string is passed, not the validated object, so it may be null when
            // unlinking by item.
            pricerLabelService.unlink(backofficeUnlink.getBarcode(), subcell, itemId, linkOrder, false, lifeCycleCallbacks, backofficeUnlink.getBackOfficeCommand().getSource().isInteractive());
        } catch (InvalidBarcodeException ex) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_BARCODE);
        } catch (RuntimeException e) {
            log.error("L52698 : Unexpected exception when executing unlink.", e);
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SERVER_FAILURE);
        }
        lifeCycleCallbacks.postCheckPostCommit(new PLLifeCycleCallbacks.PostCheckPostCommitResponse());
    }

    /**
     * Makes sure the item exists, creating it when configuration allows, and then links the label;
     * the result is reported through intermediate post-checks, or through triggerAllCallbacks on
     * error. InvalidBarcodeException propagates to the public link method.
     */
    private void link(ItemLinkRequest linkRequest, PLLifeCycleCallbacks lifeCycleCallbacks, boolean isInteractive) throws InvalidBarcodeException {
        boolean itemExist = itemService.itemExists(linkRequest.getValidItemId());
        boolean itemCreated = false;
        ResultCode resultCode = ResultCode.SUCCESS;
        if (!itemExist) {
            if (pfiConfigurationService.isItemMustExist()) {
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
                return;
            }
            //add new Item to database
            Map<ItemPropertyName, ItemPropertyValue> itemProps = new HashMap<>();
            // A new item gets two properties only: its item id, set from the master id, and the
            // PFI update time.
            ItemPropertyId itemIdProp = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId();
            itemProps.put(itemIdProp, new ItemPropertyValue(itemIdProp, linkRequest.getValidItemId().getMasterId()));

            // The current time from dateTimeService is stored as text in this pattern.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String now = format.format(dateTimeService.getCurrentDate());

            ItemPropertyId pfiUpdTimeIdProp = itemPropertyService.getProperty(SystemDefinedItemProperty.PFI_UPDATE_TIME).getId();
            itemProps.put(pfiUpdTimeIdProp, new ItemPropertyValue(pfiUpdTimeIdProp, now));
            try {
                ItemUpdateRequest req = new ItemUpdateRequest(linkRequest.getValidItemId(), itemProps);
                itemService.createNewItem(req, null);
                itemCreated = true;
                resultCode = ResultCode.SUCCESS_NEW_ITEM;
            } catch (ItemException e) {
                log.info("I18114 : Error in adding the new Item in the Database", e);
            } catch (ItemSicException | ItemSicIdExistsAsItemException e) {
                log.error("E52694 : Internal Error in adding the new Item in the Database (sic error)", e);
            } catch (ItemItemIdExistsAsSicException e) {
                log.error("E18349 : Internal Error in adding the new Item in the Database (item id exists as sic)", e);
            } catch (ItemNameException e) {
                log.debug("L44261 : Invalid item name.", e);
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SYNTAX_ERROR);
                return;
            }
        }

        try {
            log.debug("D18115 : Item Subsystem sends the TargetLink Command  for PL " + linkRequest.getBarcode());
            // Validated again from the request's string; a rejected barcode propagates as
            // InvalidBarcodeException.
            ValidESLBarcode bc = new ValidESLBarcode(linkRequest.getBarcode());
            ConfigId plModel = null;
            // The model is optional; an unknown model throws EslModelDoesNotExistException,
            // reported below as ERROR_INVALID_MODEL.
            if (linkRequest.getModel() != null) {
                plModel = configService.getModelId(bc, linkRequest.getModel());
            }
            // Sends an intermediate post-check before linking, carrying SUCCESS or
            // SUCCESS_NEW_ITEM depending on whether the item was just created.
            postCheckIntermediate(lifeCycleCallbacks, resultCode);
            String subcell = linkRequest.getSubcell();
            // Strips the 8-character "Subcell/" prefix, so "Subcell/3" becomes "3"; other values
            // pass through unchanged.
            if (subcell != null && subcell.startsWith("Subcell/")) {
                subcell = subcell.substring(8);
            }
            // The result of linkPL replaces the earlier code, so SUCCESS_NEW_ITEM is lost here and
            // restored just below when the item was created.
            resultCode = pricerLabelService.linkPL(bc, linkRequest.getValidItemId(), plModel, subcell, null, new LinkParameters(linkRequest.getLinkOrder(), linkRequest.isVisible()), linkRequest.getEslProperties(), lifeCycleCallbacks, isInteractive);
            if (resultCode == ResultCode.SUCCESS && itemCreated) {
                resultCode = ResultCode.SUCCESS_NEW_ITEM;
            }
        } catch (EslModelDoesNotExistException e) {
            log.warn("L18290 : Problem when linking: " + e.getMessage());
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_MODEL);
            return;
        } catch (PLException e) {
            log.error("E18262 : Problem when linking: " + e.getMessage());
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_PL_PRODUCT);
            return;
        } finally {
            postCheckIntermediate(lifeCycleCallbacks, resultCode);
        }
    }

    /**
     * Wraps the code in a PostCheckResponse marked as intermediate; its other two fields are left
     * null.
     */
    private void postCheckIntermediate(PLLifeCycleCallbacks lifeCycleCallbacks, ResultCode resultCode) {
        PLLifeCycleCallbacks.PostCheckResponse response = new PLLifeCycleCallbacks.PostCheckResponse(resultCode, null, null);
        response.setIntermediateResult(true);
        lifeCycleCallbacks.postChecks(response);
    }

    /**
     * Get the subcell property for this link.
     *
     * @param backofficeLink
     * @return the subcell, {@code null} if not specified
     */
    private String getSubcell(BackOfficeCommandPropertyUpdates backofficeLink) {
        ItemPropertyId subcellProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.SUBCELL).getId();
        return getProperty(backofficeLink, subcellProperty);
    }

    /**
     * Null or blank gives null, meaning no link order; surrounding spaces are trimmed, so " 12 "
     * gives 12. Text such as "x", or a number outside the int range, becomes a
     * SyntaxErrorException.
     */
    private Integer getLinkOrder(BackOfficeCommandPropertyUpdates backofficeLink) {
        ItemPropertyId linkOrderProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_ORDER).getId();
        String linkOrder = getProperty(backofficeLink, linkOrderProperty);
        try {
            if (linkOrder == null || linkOrder.trim().length() == 0) {
                return null;
            }
            return Integer.parseInt(linkOrder.trim());
        } catch (NumberFormatException e) {
            throw new SyntaxErrorException("Link order is not a number.", e);
        }
    }

    /**
     * Collects the ids of every system-defined property whose source type is LABEL and that is not
     * a label column property; properties absent from the command are then dropped by
     * getPropertyValues.
     */
    private List<PropertyValue> getEslProperties(BackOfficeCommandPropertyUpdates backofficeLink) {
        ItemPropertyId[] nonColumnLabelProperties = Arrays.stream(SystemDefinedItemProperty.values())
                .filter(p -> p.getSourceType() == ItemPropertyId.ItemPropertySourceType.LABEL && !itemPropertyService.isLabelColumnProperty(p.getDefaultItemPropertyId()))
                .map(p -> itemPropertyService.getProperty(p).getId()).toArray(ItemPropertyId[]::new);
        return getPropertyValues(backofficeLink, nonColumnLabelProperties);
    }

    /**
     * FACINGS is the only link-level property read from a command.
     */
    private List<PropertyValue> getLinkProperties(BackOfficeCommandPropertyUpdates backofficeLink) {
        ItemPropertyId facingsProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.FACINGS).getId();
        return getPropertyValues(backofficeLink, facingsProperty);
    }

    /**
     * Keeps the order of the given ids and skips only null values, so an empty string is still
     * passed on. The list returned is a new ArrayList, so callers may append to it.
     */
    private List<PropertyValue> getPropertyValues(BackOfficeCommandPropertyUpdates backofficeLink, ItemPropertyId... properties) {
        List<PropertyValue> eslProperties = new ArrayList<>();
        for (ItemPropertyId property : properties) {
            String value = getProperty(backofficeLink, property);
            if (value != null) {
                eslProperties.add(new PropertyValue(new PropertyId(property), value));
            }
        }
        return eslProperties;
    }

    /**
     * Only a trimmed value equal to "true", ignoring case, yields true; for example, "yes" gives
     * false, while a missing property gives true.
     */
    private boolean getVisible(BackOfficeCommandPropertyUpdates backofficeLink) {
        ItemPropertyId visibleProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.LINK_VISIBLE).getId();
        String visible = getProperty(backofficeLink, visibleProperty);
        if (visible == null) {
            return true;
        } else {
            return Boolean.parseBoolean(visible.trim());
        }
    }

    /**
     * Refreshes all ESLs.
     * @param backofficeRefresh
     */
    void refresh(BackOfficeRefresh backofficeRefresh) {
        // SUCCESS is reported as soon as refreshAllLabels returns; nothing here catches an
        // exception from it.
        BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficeRefresh);
        pricerLabelService.refreshAllLabels(backofficeRefresh.getBackOfficeCommand().getSource().isInteractive());
        triggerAllCallbacks(lifeCycleCallbacks, ResultCode.SUCCESS);
    }

    /**
     * Updates an ESL.
     *
     * @param backofficeEslUpdate
     */
    void update(BackOfficeEslUpdate backofficeEslUpdate) {
        // The barcode is checked first so that an invalid one ends the command before any property
        // lookup.
        PLLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(backofficeEslUpdate);
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(backofficeEslUpdate.getBarcode());
        } catch (InvalidBarcodeException e) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_BARCODE);
            return;
        }
        try {
            List<PropertyValue> properties = getEslProperties(backofficeEslUpdate);
            // Appends the facings value to the label properties, so one updateESL call carries
            // both kinds.
            properties.addAll(getLinkProperties(backofficeEslUpdate));
            ResultCode resultCode = pricerLabelService.updateESL(barcode, properties, lifeCycleCallbacks, backofficeEslUpdate.getBackOfficeCommand().getSource().isInteractive());
            // Only a failed result is reported here; the callbacks object is also handed to
            // updateESL.
            if (resultCode.isFailed()) {
                triggerAllCallbacks(lifeCycleCallbacks, resultCode);
            }
        } catch (RuntimeException e) {
            log.error("L52706 : Exception when triggering update.", e);
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SERVER_FAILURE);
        }
    }

    /**
     * Updates a link.
     *
     * @param linkUpdate
     */
    void updateLink(BackOfficeLinkUpdate linkUpdate) {
        PLLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(linkUpdate);
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(linkUpdate.getBarcode());
        } catch (InvalidBarcodeException e) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_BARCODE);
            return;
        }
        // Resolved outside the try, so an exception from this lookup is not turned into
        // ERROR_SERVER_FAILURE.
        ValidItemId validItemId = itemService.getValidItemId(linkUpdate.getItemId());
        try {
            List<PropertyValue> linkProperties = getLinkProperties(linkUpdate);
            // Only the link properties (facings) are sent with a link update.
            ResultCode resultCode = pricerLabelService.updateLink(barcode, validItemId, linkProperties, lifeCycleCallbacks, linkUpdate.getBackOfficeCommand().getSource().isInteractive());
            if (resultCode.isFailed()) {
                triggerAllCallbacks(lifeCycleCallbacks, resultCode);
            }
        } catch (RuntimeException e) {
            log.error("L44379 : Exception when triggering update.", e);
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SERVER_FAILURE);
        }
    }

    /**
     * Returns the number of labels whose LED flash succeeded: 0 or 1 when a barcode is given,
     * otherwise the count among the item's linked labels. Duration is required, while realtime and
     * strong flash default to false.
     */
    public int updateLed(BackOfficeLed ledCommand) {
        PLLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(ledCommand);
        ValidESLBarcode barcode = null;
        if (ledCommand.getBarcode() != null) {
            try {
                barcode = new ValidESLBarcode(ledCommand.getBarcode());
            } catch (InvalidBarcodeException e) {
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_INVALID_BARCODE);
                return 0;
            }
        }
        ItemPropertyId realtimeProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.REALTIME_TRANSMISSION).getId();
        ItemPropertyId durationProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.PRICER_API_DURATION).getId();
        ItemPropertyId strongProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.PRICER_API_STRONG_FLASH).getId();
        String realtimeValue = getProperty(ledCommand, realtimeProperty);
        String durationValue = getProperty(ledCommand, durationProperty);
        String strongValue = getProperty(ledCommand, strongProperty);
        boolean realtime = false;
        if (realtimeValue != null) {
            // Unlike getVisible, the value is not trimmed before parsing, so " true" gives false.
            realtime = Boolean.parseBoolean(realtimeValue);
        }
        // A missing duration is a semantic error, not a syntax error.
        if (durationValue == null) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SEMANTIC_ERROR);
            return 0;
        }
        short duration;
        try {
            // Parsed in base 10 into a short; non-numeric text or a value outside -32768..32767,
            // such as "40000", becomes a syntax error.
            duration = Short.parseShort(durationValue, 10);
        } catch (NumberFormatException e) {
            triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SYNTAX_ERROR);
            return 0;
        }
        boolean strong = false;
        if (strongValue != null) {
            strong = Boolean.parseBoolean(strongValue);
        }
        // A barcode takes precedence; the item id is used only when no barcode was given.
        if (barcode != null) {
            ResultCode resultCode = flashLed(barcode, realtime, duration, strong);
            triggerAllCallbacks(lifeCycleCallbacks, resultCode);
            if (resultCode.isSuccess()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            try {
                Item item = itemService.getItem(new ItemId(ledCommand.getItemId()));
                // Every label currently linked to the item gets flashed; an item with no links
                // reports ERROR_NO_LINK.
                Collection<MultiLink> links = pricerLabelService.getMultiLink(item.getItemId());
                if (links.isEmpty()) {
                    triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_NO_LINK);
                    return 0;
                }
                ResultCode returnValue = ResultCode.SUCCESS;
                int labelsAffected = 0;
                // returnValue keeps the last failure code while labelsAffected counts successes;
                // with three links and one failure, the method returns 2 and the callbacks get
                // that failure code.
                for (MultiLink link : links) {
                    ResultCode resultCode = flashLed(link.getBarcode(), realtime, duration, strong);
                    if (!resultCode.isSuccess()) {
                        returnValue = resultCode;
                    } else {
                        labelsAffected++;
                    }
                }
                triggerAllCallbacks(lifeCycleCallbacks, returnValue);
                return labelsAffected;
            } catch (ItemNotExistException e) {
                triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_ITEM_DOES_NOT_EXIST);
                return 0;
            }
        }
    }

    /**
     * Translates the label service's FlashLedResult into a ResultCode; a missing license becomes
     * ERROR_NOT_LICENSED, and UNKNOWN or any unlisted value becomes INTERNAL_ERROR.
     */
    private ResultCode flashLed(ValidESLBarcode barcode, boolean realtime, short duration, boolean strong) {
        FlashLedResult flashLedResult;
        try {
            flashLedResult = pricerLabelService.flashLedOn(barcode, duration, realtime, strong);
        } catch (NotLicensedException e) {
            return ResultCode.ERROR_NOT_LICENSED;
        }
        switch (flashLedResult) {
            case SUCCESS:
                return ResultCode.SUCCESS;
            case ERROR_INVALID_BARCODE:
                return ResultCode.ERROR_INVALID_BARCODE;
            case ERROR_FLASH_NOT_SUPPORTED_BY_ESL:
                return ResultCode.ERROR_FLASH_NOT_SUPPORTED;
            case ERROR_NOT_LINKED:
                return ResultCode.ERROR_NO_LINK;
            case ERROR_UNKNOWN_DEVICE_TYPE:
                return ResultCode.ERROR_INVALID_PL_PRODUCT;
            case UNKNOWN:
                return ResultCode.INTERNAL_ERROR;
            default:
                return ResultCode.INTERNAL_ERROR;
        }
    }
}
