/*
 * Fills a command with the data it declares it needs, chosen by which of the Needs* interfaces it
 * implements, by reading the label database, the item service and the configuration service.
 * inject checks the interfaces one after another in a fixed order: multilink, model, link order
 * with link properties, ESL properties, and last the primary view check, which reads back the
 * model and link order the earlier steps set. Missing data is reported as ESLFailStateException,
 * while a link order whose items are all gone turns the request into an unlink through
 * DoneProcessNextException. The class keeps no state of its own; all lookups go through the
 * PLDBManager singleton and the passed services.
 */
package se.tortevio.pricerlabel.cmdfactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.dm.PreloadCommandDM;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataUnlink;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Injects the data a command asks for through the Needs* interfaces it implements.
 */
public final class IntentFactory {
    private static final Logger log = LogManager.getLogger(IntentFactory.class);

    /**
     * Static helper only; the private constructor keeps it from being instantiated.
     */
    private IntentFactory() {
    }

    /**
     * Runs each injection block whose interface the command implements, so one command can receive
     * several kinds of data in one call. pricerLabel and command must be non-null since both are
     * dereferenced at once, while plrequest may be null, in which case the model and link order
     * come from the stored link and no unlink conversion can happen. Each block that needs the
     * link reads it from the database again.
     */
    public static void inject(final Command command, final PLRequestType commandID, final PricerLabel pricerLabel, final PLRequest plrequest, ItemServiceInternal itemService, CommonServices commonServices)
            throws ESLFailStateException, DoneProcessNextException {

        log.debug("L44564 : {} IntentFactory creating command type: {} for PLRequest: {}", pricerLabel.getBarcode(), command.getClass(), plrequest);

        if (command instanceof NeedsMultiLinkInfo) {
            log.debug("L44565 : {} MultiLink Info provided", pricerLabel.getBarcode());
            // A missing stored link is fatal here, since the command cannot be given its
            // multilink.
            MultiLink mlink = PLDBManager.getSingletonX().getMultiLink(pricerLabel.getBarcode(), commonServices.getSubcellService());
            if (mlink == null) {
                String msg = "Tried to create command: " + commandID + " which requires multilink information. No such information was found. ESL: " + pricerLabel.getBarcode();
                log.error("E44053 : {}", msg);
                throw new ESLFailStateException(msg);
            }
            ((NeedsMultiLinkInfo)command).setMultiLink(mlink);
        }

        if (command instanceof NeedsModelInfo) {

            log.trace("L44566 : {} ModelInfo provided", pricerLabel.getBarcode());

            ConfigId modelId;
            // The request's model id is preferred so the database read can be skipped; only when
            // it is absent is the stored link consulted, and a missing link then fails the label.
            if (plrequest != null && plrequest.getModelId() != null) {
                // 1. Got plrequest AND modelid (no linkinfo query - speed)
                modelId = plrequest.getModelId();
            } else {
                // 2. No plrequest or no modelid: take it from the link in the db
                MultiLink link = PLDBManager.getSingletonX().getMultiLink(pricerLabel.getBarcode(), commonServices.getSubcellService());
                if (link == null) {
                    log.error("L65440 : ModelId requested, no plrequest data supplied and no link info found in db. ESL: {} command: {}",
                            pricerLabel.getBarcode(), command.getClass().toString());
                    throw new ESLFailStateException("ModelId requested, no plrequest data supplied and no link info found in db. ESL: " + pricerLabel.getBarcode() + " command: "
                            + command.getClass().toString());
                }
                modelId = link.getModelId();
            }

            // Get ESLModel for given modelId.
            final ESLModel model = commonServices.getConfigService().getModel(modelId);
            ((NeedsModelInfo)command).setEslModel(model);
        }

        if (command instanceof NeedsLinkOrderInfo) {

            log.trace("L44567 : {} Linkorder provided", pricerLabel.getBarcode());
            
            // 1. Get LinkInfo from the db
            MultiLink link = PLDBManager.getSingletonX().getMultiLink(pricerLabel.getBarcode(), commonServices.getSubcellService());
            if (link == null) {
                log.error("L65436 : LinkOrder requested, no plrequest data supplied and no link info found in db. ESL: {} command: {}",
                        pricerLabel.getBarcode(), command.getClass().toString());
                throw new ESLFailStateException("LinkOrder requested, no plrequest data supplied and no link info found in db. ESL: " + pricerLabel.getBarcode() + " command: "
                        + command.getClass().toString());
            }
            // Maps each link position to the id of the item linked there; a null map fails the
            // label, while an empty one passes through and yields an empty link order.
            Map<Integer, ? extends ItemId> linkOrderLight = link.getLinkOrder();
            if (linkOrderLight == null) {
                log.error("L65347 : Command has requested link order info, did not provide a valid link order light info. ESL: {} command: {}",
                        pricerLabel.getBarcode(), command.getClass().toString());
                throw new ESLFailStateException("Command has requested link order info, did not provide a valid link order light info. ESL: " + pricerLabel.getBarcode() + " command: "
                        + command.getClass().toString());
            }
            // 2. Convert LinkInfo to linkorder with full items, If preload merge items to list
            try {
                // Preload commands get the earliest upcoming item versions: every non-null preload
                // version is gathered, sorted by validFrom, and only those sharing the earliest
                // date are kept. For example, with positions 0:A, 1:B, 2:C where A preloads at an
                // earlier date than C and B has none, only A is kept, so position 0 gets A's
                // preload and positions 1 and 2 get their current items.
                if (command instanceof PreloadCommandDM) {
                    // Only pick preloads with equal date
                    List<Item> preloadItems = linkOrderLight.entrySet().stream().map(e -> itemService.getItemForPreload(e.getValue())).filter(Objects::nonNull).collect(Collectors.toList());
                    List<Item> useForPreload = new ArrayList<>();
                    if (preloadItems.size() > 0) {
                        preloadItems.sort(Comparator.comparing(Item::getValidFrom));
                        useForPreload.add(preloadItems.get(0));
                        if (plrequest != null) {
                            // The chosen preload date is written back into the request's
                            // validFrom, but only when a request was passed.
                            plrequest.setValidFrom(DateUtil.getDateStringFromDate(preloadItems.get(0).getValidFrom()));
                        }
                        Date preloadDate = preloadItems.get(0).getValidFrom();
                        // Because the list is sorted, the loop can stop at the first later date.
                        for (int i = 1; i < preloadItems.size(); ++i) {
                            Date tmp = preloadItems.get(i).getValidFrom();
                            if (tmp.equals(preloadDate)) {
                                useForPreload.add(preloadItems.get(i));
                            } else {
                                break;
                            }
                        }
                    }
                    Map<Integer, Item> linkOrder = new HashMap<>();
                    for (Map.Entry<Integer, ? extends ItemId> entry : linkOrderLight.entrySet()) {
                        Item item = null;
                        for (Item preItem : useForPreload) {
                            if (preItem.getItemId().equals(entry.getValue())) {
                                item = preItem;
                                break;
                            }
                        }
                        // Positions without a chosen preload fall back to the current item; if
                        // that item is missing, ItemNotExistException reaches the outer catch and
                        // fails the label, unlike the non-preload branch below, which skips it.
                        if (item == null) {
                            item = itemService.getItem(entry.getValue());
                        }
                        linkOrder.put(entry.getKey(), item);
                    }
                    // 3. Inject it into command
                    ((NeedsLinkOrderInfo)command).setLinkOrder(linkOrder);
                } else {
                    Map<Integer, Item> linkOrder = new HashMap<>();
                    for (Map.Entry<Integer, ? extends ItemId> entry : linkOrderLight.entrySet()) {
                        // Missing items are skipped rather than failing, so the link order may
                        // hold fewer positions than the stored link.
                        try {
                            ItemId itemId = entry.getValue();
                            Item item = itemService.getItem(itemId);
                            linkOrder.put(entry.getKey(), item);
                        } catch (ItemNotExistException e) {
                            log.debug("L44216 : {} PLrequest contains linkorder for link which does not have an item in the db. Happens when multiple items are removed",
                                    pricerLabel.getBarcode());
                        }
                    }
                    // When links exist but none of their items were found, and the request is
                    // neither null nor already unlink-related, the work is replaced by an unlink
                    // request for the same barcode, priority and subcell, handed back through
                    // DoneProcessNextException to run next on this label. Excluding unlink-related
                    // requests prevents an unlink from being turned into another unlink.
                    if (plrequest != null && !plrequest.getRequestType().isUnlinkRelated() && linkOrder.isEmpty() && !linkOrderLight.isEmpty()) {
                        // None of the linked items exist anymore: convert this command to an unlink
                        PLRequest r = new PLRequest(PLRequestType.UNLINK_ABSTRACT, plrequest.getBarcode(), plrequest.getPriority());
                        r.setCommandData(new PLRequestTypeDataUnlink(plrequest.getSubcell().getSubcellId(), false, null));
                        r.setRunAsNextCommand(pricerLabel);
                        throw new DoneProcessNextException("No links, converting this command to unlink.", r);
                    }
                    // 3. Inject it into command
                    ((NeedsLinkOrderInfo)command).setLinkOrder(linkOrder);
                }
                // 4. Collect linkproperties and inject it into command
                Map<Integer, LinkProperties> linkProperties = PLDBManager.getSingletonX().getLinkProperties(pricerLabel.getBarcode());
                ((NeedsLinkOrderInfo)command).setLinkProperties(linkProperties);

            } catch (ItemNotExistException e) {
                // Both failures, a missing item such as one from the preload fallback and a link
                // count the command rejects from either setter, end as ESLFailStateException with
                // the cause attached.
                log.error("L65450 : The required item does not exist. Item: {}. ESL: {} command: {}", e.getItemId(), pricerLabel.getBarcode(), command.getClass().toString(), e);
                throw new ESLFailStateException("The required item does not exist. Item: " + e.getItemId() + ". ESL: " + pricerLabel.getBarcode() + " command: " + command.getClass().toString(), e);
            } catch (final UnsupportedNumberOfLinksException e) {
                log.error("L65500 : The ESL does not support the number of links found. Max Supported: {} supplied: {} info: {}. ESL: {} command: {}",
                        e.getMaxSupported(), e.getSupplied(), e.getMessage(), pricerLabel.getBarcode(), command.getClass().toString(), e);
                throw new ESLFailStateException("The ESL does not support the number of links found. Max Supported: " + e.getMaxSupported() + " supplied: " + e.getSupplied() + " info: "
                        + e.getMessage() + ". ESL: " + pricerLabel.getBarcode() + " command: " + command.getClass().toString(), e);
            }

        }

        if (command instanceof NeedsESLPropertiesInfo) {
            log.trace("L44568 : {} ESLProperties provided", pricerLabel.getBarcode());
            // Properties are looked up by this label's barcode, so a null barcode or the broadcast
            // barcode fails before the lookup.
            final ValidESLBarcode barcode = pricerLabel.getBarcode();
            if (barcode == null) {
                log.error("L65080 : Command has requested ESLProperties information but the PLRequest has not supplied a barcode");
                throw new ESLFailStateException("Command has requested ESLProperties information but the PLRequest has not supplied a barcode");
            } else if (barcode.equals(ValidESLBarcode.getBroadcastBarcode())) {
                log.error("L65078 : Command has requested ESLProperties information but the barcode supplied is a broadcast barcode.");
                throw new ESLFailStateException("Command has requested ESLProperties information but the barcode supplied is a broadcast barcode.");
            }
            ((NeedsESLPropertiesInfo)command).setEslProperties(PLDBManager.getSingletonX().getPLProperties(pricerLabel.getBarcode()));
        }

        // This check must stay last: it reads back the model and link order injected by the blocks
        // above, so it demands that the command also implements NeedsModelInfo and
        // NeedsLinkOrderInfo.
        if (command instanceof NeedsPrimaryViewVerification) {
            log.trace("L44569 : {} Primary View verification", pricerLabel.getBarcode());
            // Verification requires a model and a link order, so the command must support both.
            
            if (!(command instanceof NeedsModelInfo)) {
                log.debug("L67132 : Command has requested NeedsIPFVerification. Unable to perform unless command supports NeedsIPFVerification");
                throw new ESLFailStateException("Command has requested NeedsIPFVerification. Unable to perform unless command supports NeedsIPFVerification");
            }
            
            if (!(command instanceof NeedsLinkOrderInfo)) {
                log.debug("L67133 : Command has requested NeedsIPFVerification. Unable to perform unless command supports NeedsLinkOrderInfo");
                throw new ESLFailStateException("Command has requested NeedsIPFVerification. Unable to perform unless command supports NeedsLinkOrderInfo");
            }
            
            NeedsPrimaryViewVerification ipfveri = (NeedsPrimaryViewVerification) command;
            ESLModel eslModel = ipfveri.getEslModel();
            Map<Integer, Item> linkOrder = ipfveri.getLinkOrder();
            
            // Every linked item must have a PRICE view for its IPF in the model; an item without
            // the ITEMIPF property is checked with the empty default, and the first item that
            // fails ends the loop with ESLFailStateException.
            for (Item item : linkOrder.values()) {
                String ipf = "";
                ItemPropertyValue itemProp = item.getItemProperty(SystemDefinedItemProperty.ITEMIPF);
                if (itemProp != null) {
                    ipf = itemProp.getValue();
                }
                if (!eslModel.containsViewForIPF(ViewType.PRICE, ipf)) {
                    log.warn("W42557 : {} The itemid <{}> uses ipf <{}>, the model in use <{}> does not define a primary view for that IPF. Failing label", pricerLabel.getBarcode(), item.getItemId(), ipf, eslModel.getId());
                    throw new ESLFailStateException("Primary view not defined.", true);
                }
            }
        }
    }

}
