package se.tortevio.esl.item;

import com.google.common.base.CharMatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.ehcache.Ehcache;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.pricechangestatistics.PriceChangeStatisticsService;
import se.tortevio.jpa.dao.item.ItemDao;
import se.tortevio.jpa.dao.item.ItemDelayedDao;
import se.tortevio.jpa.dao.item.ItemSicDao;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;

@Service("ItemUpdateService")
public class ItemUpdateServiceImpl implements ItemUpdateService {
    private static final Logger log = LogManager.getLogger(ItemUpdateServiceImpl.class);

    @Autowired
    private ItemSicDao itemSicDao;

    @Autowired
    private ItemDao itemDao;

    @Autowired
    private ItemDelayedDao itemDelayedDao;

    @Autowired
    private PriceChangeStatisticsService priceChangeStatisticsService;

    @Autowired
    private SystemParameterInternal systemParameter;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Description : Method to update an existing item, its sics and the price change statistics
     *
     * @param sics              The sics parameter
     * @param itemUpdateRequest The itemUpdateRequest parameter
     * @param oldItem           The oldItem parameter
     * @return ItemUpdateInfo
     * @throws ItemException                  if not updates
     * @throws ItemSicException               if sics not update
     * @throws ItemSicIdExistsAsItemException if ItemSicIdExistsAsItem not update
     * @throws ItemNameException              if ItemName not update
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ItemUpdateInfo updateItem(List<String> sics, ItemUpdateRequest itemUpdateRequest, Item oldItem) throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException {
        // Item row first, then sics, then price statistics, all in one new transaction that
        // suspends any caller transaction.
        itemDao.updateItem(itemUpdateRequest);
        try {
            // Null keeps the stored sics. An empty list still goes through updateItemSICs and, unless
            // SIC_APPEND is set, removes every sic of the item.
            if (sics != null) {
                updateItemSICs(itemUpdateRequest.getItemId(), sics);
            }
            // oldItem must not be null. Its old properties are compared with the request to detect
            // price changes.
            return priceChangeStatisticsService.handlePriceChangeStats(itemUpdateRequest, oldItem.getItemProperties(), false);
        } finally {
            // Evicted only after the writes, so the next read loads the updated item.
            removeItemFromCache(itemUpdateRequest.getItemId());
        }

    }

    /**
     * Description : Method to remove item from the item cache when the cache is active
     *
     * @param itemId The itemId parameter
     */
    @Override
    public void removeItemFromCache(ItemId itemId) {
        // Eviction happens only when ITEM_CACHE_ACTIVE is set.
        if (systemParameter.getBoolean(SystemParameters.ITEM_CACHE_ACTIVE)) {
            Ehcache cache = cacheFactory.getCache(CacheName.ITEMS);
            cache.remove(itemId);
        }
    }

    /**
     * Description : Method to create a new item, its sics and the price change statistics
     *
     * @param sics              The sics parameter
     * @param itemUpdateRequest The itemUpdateRequest parameter
     * @return ItemUpdateInfo
     * @throws ItemException                  if not update
     * @throws ItemSicIdExistsAsItemException if ItemSicIdExistsAsItem not update
     * @throws ItemSicException               if ItemSic not update
     * @throws ItemNameException              if ItemName not update
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ItemUpdateInfo createItem(List<String> sics, ItemUpdateRequest itemUpdateRequest) throws ItemException, ItemSicIdExistsAsItemException, ItemSicException, ItemNameException {
        itemDao.createItem(itemUpdateRequest);
        // Unlike updateItem, an empty list skips sic handling. A new item has no stored sics to
        // replace.
        if (sics != null && sics.size() > 0) {
            updateItemSICs(itemUpdateRequest.getItemId(), sics);
        }

        // Null old properties and true mark this as a new item for the statistics.
        ItemUpdateInfo result = priceChangeStatisticsService.handlePriceChangeStats(itemUpdateRequest, null, true);
        return result;

    }

    /**
     * Description : Method to update the sics of an item
     *
     * @param itemId The itemId parameter
     * @param sics   The sics parameter
     * @throws ItemSicException               if ItemSic not update
     * @throws ItemSicIdExistsAsItemException if ItemSic duplicate
     * @throws ItemNameException              if ItemName not update
     */
    private void updateItemSICs(ItemId itemId, List<String> sics) throws ItemSicException, ItemSicIdExistsAsItemException, ItemNameException {
        // Applies the sics to the item in this order: validate, drop sics that are item ids, take
        // sics from other items, store, then report item-id clashes.
        List<ItemSic> isics = new ArrayList<>();
        for (String s : sics) {
            // One sic with whitespace rejects the whole list before any sic row is changed. The
            // item row from the caller is already written by then.
            if (CharMatcher.WHITESPACE.matchesAnyOf(s)) {
                throw new ItemNameException("Invalid item id: " + s);
            }
            isics.add(new ItemSic(s, itemId.getItemId()));
        }

        List<ItemSic> itemSics = getSicsWhichAreAlreadyAnItem(isics);
        boolean hasDuplicates = false;
        if (itemSics.size() > 0) {
            hasDuplicates = true;
            // Sics equal to an existing item id are not stored. Removal relies on ItemSic
            // equality.
            isics.removeAll(itemSics);
            List<String> removedItems = itemSics.stream().map(i -> i.getItemid()).collect(Collectors.toList());
            log.debug("L45430 : Sic already exist as ItemId: " + StringUtils.join(removedItems, ","));
        }

        List<String> sicExistsList = findUsedSics(isics);
        if (sicExistsList != null && sicExistsList.size() > 0) {
            // Sics held by other items are moved only when SIC_ALLOW_MOVING_SIC is set. Otherwise
            // the whole call fails here.
            if (!systemParameter.getBoolean(SystemParameters.SIC_ALLOW_MOVING_SIC)) {
                throw new ItemSicException("Sic already exist for another Item and System parameter SIC_ALLOW_MOVING_SIC is set to false");
            }
            for (String s : sicExistsList) {
                ItemSic oldSIC = itemSicDao.findFromSicCode(s);
                if (oldSIC != null) {
                    try {
                        // A failed removal is only logged. The new mapping is still attempted
                        // later.
                        itemSicDao.remove(oldSIC);
                    } catch (PricerDBException e) {
                        log.error("L44715 : Error when removing old sics.", e);
                    }
                }
            }
        }
        // SIC_APPEND keeps the item's current sics and adds the new ones. Otherwise the stored set
        // is replaced by this list.
        if (systemParameter.getBoolean(SystemParameters.SIC_APPEND)) {
            saveSics(isics);
        } else {
            //remove all sics and add the new ones.
            itemSicDao.removeByitemId(itemId);
            saveSics(isics);
        }
        // Thrown only after the remaining sics were saved, so callers see the exception even
        // though the other sics were stored.
        if (hasDuplicates) {
            throw new ItemSicIdExistsAsItemException("Sic already exist as ItemId");
        }
    }

    /**
     * Method to find sics already used by other items
     */
    private List<String> findUsedSics(List<ItemSic> isics) {
        // Null for an empty list avoids a query with no values. The caller checks for null.
        if (isics.isEmpty()) {
            return null;
        }

        return itemSicDao.findUsedSics(isics);
    }

    /**
     * Method to find sics which are already an item
     */
    private List<ItemSic> getSicsWhichAreAlreadyAnItem(List<ItemSic> isics) {
        List<ItemSic> duplicates = new ArrayList<>();
        for (ItemSic sic : isics) {
            // Makes one existence query per sic.
            if (itemDao.itemExists(new ValidItemId(sic.getSic()))) {
                duplicates.add(sic);
            }
        }
        return duplicates;
    }

    /**
     * Method to save the sics not already stored for the item
     */
    private boolean saveSics(List<ItemSic> sics) {
        try {
            if (sics.isEmpty()) {
                return true;
            }
            // All sics are assumed to share the first one's item id, as updateItemSICs builds
            // them. Sics already stored are skipped by ItemSic equality.
            Set<ItemSic> existing = new HashSet<>(itemSicDao.findAllFromItemId(sics.get(0).getItemid()));
            for (ItemSic sic : sics) {
                if (!existing.contains(sic)) {
                    if (!itemSicDao.persist(sic, false)) {
                        log.debug("D37087 : SIC already exists : " + sic);
                    }
                }
            }

        } catch (PricerEntityExistsException e) {
            log.info("I37083 : ItemSIC already exists " + sics, e);
        }
        return true;
    }

    /**
     * Description : Method to check whether an item exists
     *
     * @param itemId The itemId parameter
     * @return itemDao.itemExists(itemId)
     */
    @Override
    @Transactional(readOnly = true)
    public boolean itemExists(ItemId itemId) {
        return itemDao.itemExists(itemId);
    }

    /**
     * Description : Method to add a delayed item update valid from the given date
     *
     * @param itemUpdateRequest The itemUpdateRequest parameter
     * @param validFrom         The validFrom parameter
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date validFrom) {
        // Runs in its own transaction, so the delayed entry is stored even if the caller's
        // transaction rolls back.
        itemDelayedDao.addEntry(itemUpdateRequest, validFrom);
    }
}
