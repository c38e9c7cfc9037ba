/*
 * Builds task-to-light lists of items for merchandising checks and saves them through
 * TaskToLightServiceInternal. Each list gets one task that asks for the configured merchandising
 * property with the answers OK and WRONG. Its result file is named merchandising.out, in the
 * directory of the default result file. Items come either from the recorded shelf-talker change
 * records or from a shuffled search over all, linked, or linked-and-positioned items. Both sources
 * share the equal/unequal property filters and the item cap. In the change-based mode, change
 * records that became list items are deleted inside the same transaction, and skipped ones are
 * kept for a later list.
 */
package se.tortevio.merchandising;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingNewListInformation;
import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;
import se.tortevio.jpa.entity.backoffice.merchandising.NoItemsHasChangedException;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItemStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListTask;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightSource;
import se.tortevio.jpa.repositories.MerchandisingShelfTalkerChangeRepository;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.search.SearchServiceInternal;
import se.tortevio.serverapi.search.ItemSearchResult;
import se.tortevio.serverapi.search.SearchType;
import se.tortevio.tasktolight.TaskToLightServiceInternal;

@Service("MerchandisingListService")
public class MerchandisingListServiceImpl implements MerchandisingListServiceInternal {

    private static final Logger log = LogManager.getLogger(MerchandisingListServiceImpl.class);

    private final MerchandisingShelfTalkerChangeRepository merchandisingShelfTalkerChangeRepository;
    private final SystemParameterInternal systemParameter;
    private final DateTimeService dateTimeService;
    private final ItemServiceInternal itemService;
    private final SearchServiceInternal searchService;
    private final PricerLabelServiceInternal labelService;
    private final TaskToLightServiceInternal taskToLightService;

    @Autowired
    public MerchandisingListServiceImpl(MerchandisingShelfTalkerChangeRepository merchandisingShelfTalkerChangeRepository,
                                        SystemParameterInternal systemParameter,
                                        DateTimeService dateTimeService,
                                        ItemServiceInternal itemService,
                                        SearchServiceInternal searchService,
                                        PricerLabelServiceInternal labelService,
                                        TaskToLightServiceInternal taskToLightService) {
        this.merchandisingShelfTalkerChangeRepository = merchandisingShelfTalkerChangeRepository;
        this.systemParameter = systemParameter;
        this.dateTimeService = dateTimeService;
        this.itemService = itemService;
        this.searchService = searchService;
        this.labelService = labelService;
        this.taskToLightService = taskToLightService;
    }

    /**
     * Returns the saved list, or null when no item passed the filters; nothing is saved then.
     * NoItemsHasChangedException is thrown only in CHANGES_DETECTED mode and only when there are
     * no change records at all. Record deletion and list saving both run inside this method's
     * transaction.
     */
    @Override
    @Transactional
    public TaskToLightList createMerchandisingList(MerchandisingNewListInformation newListInformation) throws NoItemsHasChangedException {

        // Collects the selected items; its size is what the maxNumItems cap is checked against.
        List<TaskToLightListItem> items = new ArrayList<>();

        TaskToLightListTask task = new TaskToLightListTask(null, new ItemPropertyName(systemParameter.getString(SystemParameters.MERCHANDISING_PROPERTY)), ItemPropertyId.ItemPropertySourceType.ITEM, new ArrayList<>(Arrays.asList("OK", "WRONG")), null);

        // Only the directory of the configured default result path is kept; the list writes
        // merchandising.out there.
        String resultFileFolder = new File(systemParameter.getString(SystemParameters.DEFAULT_RESULT_FILE_PATH)).getParent();
        TaskToLightList list = new TaskToLightList(null, newListInformation.getListName(), TaskToLightSource.MERCHANDISING, dateTimeService.getCurrentDate(), dateTimeService.getCurrentDate(), TaskToLightListStatus.NEW, resultFileFolder + File.separator + "merchandising.out", items, new ArrayList<>(Collections.singletonList(task)));
        task.setTaskToLightList(list);

        switch (newListInformation.getGenerationType()) {
            case CHANGES_DETECTED: {
                List<MerchandisingShelfTalkerChange> itemChanges = getMerchandisingShelfTalkerChanges();

                // The empty check happens before any filtering. Records that exist but are all
                // filtered out lead to a null return instead of this exception.
                if (itemChanges == null || itemChanges.size() == 0) {
                    throw new NoItemsHasChangedException("Will not create list since no changed items exist");
                }

                // Only records turned into list items are deleted later; skipped records stay for
                // future lists.
                List<MerchandisingShelfTalkerChange> itemChangesAdded = new ArrayList<>();

                for (MerchandisingShelfTalkerChange change : itemChanges) {
                    // The cap is checked before each record. With maxNumItems 0 nothing is added,
                    // and no record is deleted.
                    if (items.size() >= newListInformation.getMaxNumItems()) {
                        break;
                    }
                    Item item;
                    try {
                        // An item id that no longer resolves to an item is skipped, and its change
                        // record is kept.
                        item = itemService.getItem(new ItemId(change.getItemId()));
                    } catch (ItemNotExistException e) {
                        continue;
                    }

                    // The equal filter applies only when a property name is given. The item's
                    // value must equal the filter value exactly, so an item without the property
                    // is dropped.
                    if (newListInformation.getEqualFilterProperty() != null && !newListInformation.getEqualFilterProperty().isEmpty()) {
                        String itemValue = item.getItemPropertyString(new ItemPropertyName(newListInformation.getEqualFilterProperty()));
                        if (!newListInformation.getEqualFilterValue().equals(itemValue)) {
                            continue;
                        }
                    }

                    // The unequal filter drops an item whose value equals the filter value; items
                    // lacking the property pass.
                    if (newListInformation.getUnequalFilterProperty() != null && !newListInformation.getUnequalFilterProperty().isEmpty()) {
                        String itemValue = item.getItemPropertyString(new ItemPropertyName(newListInformation.getUnequalFilterProperty()));
                        if (newListInformation.getUnequalFilterValue().equals(itemValue)) {
                            continue;
                        }
                    }

                    // LINKED needs at least one multi-link. LINKED_AND_UNLINKED adds no link check
                    // here.
                    if (newListInformation.getLinkFilter() == MerchandisingNewListInformation.LinkFilter.LINKED) {
                        Collection<MultiLink> links = labelService.getMultiLink(item.getItemId());
                        if (links == null || links.isEmpty()) {
                            continue;
                        }
                    } else if (newListInformation.getLinkFilter() == MerchandisingNewListInformation.LinkFilter.LINKED_WITH_GEO_POSITION) {
                        Collection<MultiLink> links = labelService.getMultiLink(item.getItemId());
                        boolean geoPositionFound = false;
                        for (MultiLink link : links) {
                            Map<String, String> plInfo = itemService.getPLInfo(link.getBarcode().getBarcode());

                            String geoLocation = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION.getName());
                            String geoLocationManual = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName());
                            String geoLocationBle = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION_BLE.getName());
                            String geoLocationIr = plInfo.get(SystemDefinedItemProperty.GEO_LOCATION_IR.getName());

                            if (Strings.isNullOrEmpty(geoLocation) && Strings.isNullOrEmpty(geoLocationManual) && Strings.isNullOrEmpty(geoLocationBle) && Strings.isNullOrEmpty(geoLocationIr)) {
                                continue;
                            }

                            geoPositionFound = true;

                        }
                        if (!geoPositionFound) {
                            continue;
                        }
                    }

                    items.add(new TaskToLightListItem(null, change.getItemId(), TaskToLightListItemStatus.UNKNOWN, null, null, list));
                    itemChangesAdded.add(change);

                }

                // Deletes only the records added above, so the same change is not offered again in
                // a later list.
                removeMerchandisingShelfTalkerChanges(itemChangesAdded);

                break;

            }
            // The link filter chooses the search type, so this mode needs no per-item link check.
            // Page 1 with size Integer.MAX_VALUE asks for every match in one result.
            case RANDOM_SAMPLES: {
                ItemSearchResult result = null;
                switch (newListInformation.getLinkFilter()) {
                    case LINKED_AND_UNLINKED:
                        result = (ItemSearchResult) searchService.search(SearchType.ITEM_BY_ALLITEMS, null, null, null, 1, Integer.MAX_VALUE);
                        break;
                    case LINKED:
                        result = (ItemSearchResult) searchService.search(SearchType.ITEM_BY_LINKED, null, null, null, 1, Integer.MAX_VALUE);
                        break;
                    case LINKED_WITH_GEO_POSITION:
                        result = (ItemSearchResult) searchService.search(SearchType.ITEM_BY_LINKED_WITH_POSITION, null, null, null, 1, Integer.MAX_VALUE);
                        break;
                    default:
                        break;
                }

                List<RemoteItem> resultItems = result.getResult();
                // Shuffling before the capped loop makes the first maxNumItems matches a random
                // sample. For example, with a cap of 20, each call picks a different 20 out of a
                // few hundred items.
                Collections.shuffle(resultItems);

                for (RemoteItem item : result.getResult()) {
                    if (items.size() >= newListInformation.getMaxNumItems()) {
                        break;
                    }
                    if (newListInformation.getEqualFilterProperty() != null && !newListInformation.getEqualFilterProperty().isEmpty()) {
                        // Property values come from the search result's property map, so no item
                        // is loaded per candidate.
                        String itemValue = item.getItemProperties().get(newListInformation.getEqualFilterProperty());
                        if (!newListInformation.getEqualFilterValue().equals(itemValue)) {
                            continue;
                        }
                    }

                    if (newListInformation.getUnequalFilterProperty() != null && !newListInformation.getUnequalFilterProperty().isEmpty()) {
                        String itemValue = item.getItemProperties().get(newListInformation.getUnequalFilterProperty());
                        if (newListInformation.getUnequalFilterValue().equals(itemValue)) {
                            continue;
                        }
                    }

                    items.add(new TaskToLightListItem(null, item.getItemId(), TaskToLightListItemStatus.UNKNOWN, null, null, list));

                }

                break;

            }
            default:
                break;
        }

        // An empty selection returns null without saving. In change mode the record deletion has
        // already run by this point, on an empty list.
        if (items.isEmpty()) {
            return null;
        }

        return taskToLightService.saveTaskToLightList(list);

    }

    /**
     * Loads every change record into a list, in the order the repository returns them.
     */
    @Override
    public List<MerchandisingShelfTalkerChange> getMerchandisingShelfTalkerChanges() {
        return StreamSupport.stream(merchandisingShelfTalkerChangeRepository.findAll().spliterator(), false).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void removeMerchandisingShelfTalkerChanges(List<MerchandisingShelfTalkerChange> shelfTalkerChanges) {
        merchandisingShelfTalkerChangeRepository.delete(shelfTalkerChanges);
    }
}
