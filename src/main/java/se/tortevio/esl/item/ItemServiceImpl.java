/*
 * Serves item data for the rest of the server: reads items by id or by a SIC code that maps to an
 * item, creates, updates and deletes them, and tracks timed (delayed) updates. Reads go through
 * getItemInternal, which either queries the item table directly or, when the item cache is on,
 * goes through an Ehcache whose misses are filled by ItemEntryFactory calling loadItem. Callers
 * always get a copy of the cached item. The sorted set of pending timed-update times is shared
 * state guarded by this object's monitor; initTimedUpdates must run before the other timed-update
 * methods, because the set is null until then. Deleting an item removes its image files, unlinks
 * its labels, deletes the row and then drops the cache entry.
 */
package se.tortevio.esl.item;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.Remote.RemoteItem;
import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.cache.CacheValueHandler;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.web.UiConfigurationEnum;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.exception.ItemItemIdExistsAsSicException;
import se.tortevio.esl.item.exception.ItemNameException;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.item.exception.ItemSicException;
import se.tortevio.esl.item.exception.ItemSicIdExistsAsItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.item.ItemDBManager;
import se.tortevio.item.ItemDelayedThread;
import se.tortevio.jpa.dao.item.ItemDelayedDao;
import se.tortevio.jpa.dao.item.ItemSicDao;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.merchandising.ShelfTalkerService;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.statistics.StatisticsServiceInternal;
import se.tortevio.util.ItemIdModifier;
import se.tortevio.webserver.UiConfigurationServiceInternal;

@Service("ItemService")
public class ItemServiceImpl implements ItemServiceInternal {
  /**
   * Logger for the whole service; messages carry a code prefix so they can be searched in the
   * logs.
   */
  private static final Logger log = LogManager.getLogger(ItemServiceImpl.class);

  private final ItemSicDao itemSicDao;
  private final ItemPropertyServiceInternal itemPropertyService;
  private final SystemParameterInternal systemParameter;
  private final ItemUpdateService itemUpdateService;
  private final ItemDelayedDao itemDelayedDao;
  private final ItemDBManager itemDBManager;
  private final ShelfTalkerService shelfTalkerService;
  private final UiConfigurationServiceInternal uiConfigurationService;
  private final IDBFactory dbFactory;
  private final PricerLabelValidationService validationService;
  private final CacheFactory cacheFactory;
  private final ItemIdModifier itemIdModifier;

  /**
   * Holds the valid-from times of all pending delayed updates, sorted ascending, so headSet(date)
   * gives every time strictly before a date. It is null until initTimedUpdates runs, and every
   * access takes the lock on this.
   */
  private TreeSet<Date> timedUpdates;

  /**
   * Constructor called by Spring.
   */
  @Autowired
  public ItemServiceImpl(ItemSicDao itemSicDao, ItemPropertyServiceInternal itemPropertyService, SystemParameterInternal systemParameter, ItemUpdateService itemUpdateService,
      ItemDelayedDao itemDelayedDao, ItemDBManager itemDBManager, ShelfTalkerService shelfTalkerService, UiConfigurationServiceInternal uiConfigurationService, IDBFactory dbFactory,
      PricerLabelValidationService validationService, CacheFactory cacheFactory, ItemIdModifier itemIdModifier) {
    this.itemSicDao = itemSicDao;
    this.itemPropertyService = itemPropertyService;
    this.systemParameter = systemParameter;
    this.itemUpdateService = itemUpdateService;
    this.itemDelayedDao = itemDelayedDao;
    this.itemDBManager = itemDBManager;
    this.shelfTalkerService = shelfTalkerService;
    this.uiConfigurationService = uiConfigurationService;
    this.dbFactory = dbFactory;
    this.validationService = validationService;
    this.cacheFactory = cacheFactory;
    this.itemIdModifier = itemIdModifier;
  }

  @Override
  public void init() {

    // With the item cache off, no cache is created, and getItemInternal then reads straight from
    // the database on every call.
    if (!systemParameter.getBoolean(SystemParameters.ITEM_CACHE_ACTIVE)) {
      return;
    }

    CacheConfiguration conf = new CacheConfiguration();
    PersistenceConfiguration persConf = new PersistenceConfiguration();
    // The cache lives only in memory; nothing is written to disk.
    persConf.strategy(PersistenceConfiguration.Strategy.NONE);
    conf.persistence(persConf);
    conf.setEternal(false);
    // 30 * 60 * 60 seconds is 108000 seconds, so entries expire after 30 hours, whether they are
    // used or not.
    conf.setTimeToLiveSeconds(30 * 60 * 60);
    conf.setTimeToIdleSeconds(30 * 60 * 60);

    long max = Runtime.getRuntime().maxMemory();
    // The heap budget is a percentage of the JVM maximum heap. The multiplication comes before the
    // division so small percentages keep their precision: a max of 2,000,000,000 bytes at 10 gives
    // 200,000,000 bytes.
    conf.setMaxBytesLocalHeap(Long.valueOf(max * systemParameter.getInt(SystemParameters.ITEM_CACHE_SIZE_PERCENTAGE) / 100));

    // ItemEntryFactory fills the cache on a miss, so a cache read for an unknown key loads that
    // item from the database.
    cacheFactory.createCache(CacheName.ITEMS, conf, new ItemEntryFactory());
  }

  @Override
  public ItemUpdateInfo updateItem(ItemUpdateRequest itemUpdateRequest, Item oldItemPre, List<String> sics)
      throws ItemException, ItemSicException, ItemSicIdExistsAsItemException, ItemNameException {
    // The old state must be captured before the update is applied; otherwise the comparison below
    // would see the new values on both sides.
    Item oldItem = oldItemPre;

    if (oldItem == null) {
      oldItem = getItem(itemUpdateRequest.getItemId());
    }

    ItemUpdateInfo result = itemUpdateService.updateItem(sics, itemUpdateRequest, oldItem);

    try {
      // The item is read again after the update to get its stored state, which is then compared
      // with the pre-update copy.
      Item newItem = getItem(itemUpdateRequest.getItemId());

      // Shelf-talker and statistics tracking need both states, so they are skipped when either one
      // is missing.
      if (oldItem != null && newItem != null) {
        String shelfTalkerPropertyName = systemParameter.getString(SystemParameters.MERCHANDISING_PROPERTY);

        // An empty or unset MERCHANDISING_PROPERTY parameter turns the shelf-talker check off.
        if (shelfTalkerPropertyName != null && shelfTalkerPropertyName.length() > 0) {
          checkMerchandisingShelfTalkerUpdate(newItem, oldItem, shelfTalkerPropertyName);
        }

        PricerApplicationContextHolder.getBean(StatisticsServiceInternal.class).trackItemChanges(oldItem, newItem);
      }
    } catch (ItemNotExistException ex) {
      // do nothing. If item is not created, we cannot track changes
    }

    return result;
  }

  /**
   * Records the item for shelf-talker processing only when the configured property's value differs
   * between the two states. ObjectUtils.equals treats two null values as equal, so a property that
   * stays unset counts as no change.
   */
  private void checkMerchandisingShelfTalkerUpdate(Item newItem, Item oldItem, String shelfTalkerPropertyName) {

    // The parameter may name a property that is not defined in the item configuration; in that
    // case the change is logged and ignored instead of compared.
    ItemProperty property = itemPropertyService.getProperty(shelfTalkerPropertyName);

    if (property == null) {
      log.warn("L44334 : System parameter MERCHANDISING_PROPERTY is configured but corresponding Item Configuration field name can not be found.");
      return;
    }

    // check if there is any changes to shelf talker property value
    ItemPropertyValue newShelfTalkerValue = newItem.getItemProperty(new ItemPropertyName(shelfTalkerPropertyName));
    ItemPropertyValue oldShelfTalkerValue = oldItem.getItemProperty(new ItemPropertyName(shelfTalkerPropertyName));

    if (!ObjectUtils.equals(newShelfTalkerValue.getValue(), oldShelfTalkerValue.getValue())) {
      log.debug("L44291 : Shelf talker property changed");

      shelfTalkerService.saveShelfTalkerChangedItem(newItem.getItemId().getItemId());
    }
  }

  @Override
  @Transactional(readOnly = true)
  public void initTimedUpdates() {

    // The database read happens outside the lock, so the lock is held only while the set is
    // swapped in.
    Collection<Date> updateTimes = itemDelayedDao.findAllDelayedUpdates();
    synchronized (this) {
      // A fresh set replaces any earlier one, so calling this again reloads the times from the
      // database and does not add duplicates.
      timedUpdates = new TreeSet<>();
      timedUpdates.addAll(updateTimes);
    }

    ItemDelayedThread delayedThread = PricerApplicationContextHolder.getBean(ItemDelayedThread.class);
    Thread itemDelayedThread = new Thread(delayedThread, "ItemDelayed");
    // The delayed-update worker runs one step above normal priority, that is 6 on the standard 1
    // to 10 scale.
    itemDelayedThread.setPriority(Thread.NORM_PRIORITY + 1);
    itemDelayedThread.start();
  }

  @Override
  public void addTimedUpdate(ItemUpdateRequest itemUpdateRequest, Date validFrom) throws ItemException {
    // The update is stored first; its time is added to the in-memory set only if storing did not
    // throw.
    itemUpdateService.addTimedUpdate(itemUpdateRequest, validFrom);
    synchronized (this) {
      timedUpdates.add(validFrom);
    }
  }

  @Override
  public ValidItemId getValidItemId(ItemId itemId) {
    return getValidItemId(itemId.getItemId());
  }

  /**
   * Resolves a raw id that may be either an item id or a SIC code. When a SIC row matches, the
   * result carries the owning item id plus that SIC; otherwise the string is taken as an item id
   * as-is.
   */
  @Override
  public ValidItemId getValidItemId(String itemId) {
    ItemSic item = itemSicDao.findFromSicCode(itemId);
    if (item != null) {
      // SIC
      return new ValidItemId(item.getItemid(), item.getSic());
    } else {
      // Item
      return new ValidItemId(itemId);
    }
  }

  @Override
  public void clearItemCache() {
    // Clears every cache the factory holds, not only the item cache.
    cacheFactory.clearAllCaches();
  }

  @Override
  public void removeItemFromCache(ItemId itemId) {
    itemUpdateService.removeItemFromCache(itemId);
  }

  /**
   * Unlike the ItemId overload, a missing item gives null here, because the call goes through
   * getItemAcceptingNull. Null or empty input still throws.
   */
  @Override
  public Item getItem(String itemId) throws IllegalArgumentException {
    if (Strings.isNullOrEmpty(itemId)) {
      log.error("L66037 : ItemId must be specified");
      throw new IllegalArgumentException("ItemId must be specified");
    }

    return getItemAcceptingNull(new ItemId(itemId));
  }

  @Override
  public Item getItem(ItemId itemId) throws ItemNotExistException {
    // The id is first resolved through the SIC table, so looking up a SIC code returns the item it
    // belongs to.
    ValidItemId validItemId = getValidItemId(itemId);
    Item item = getItemInternal(validItemId);

    // Return a copy of cached item
    // to avoid changing item in cache
    Item newItemObj = new Item(item.getItemProperties().values());
    newItemObj.setSicList(item.getSicList());
    return newItemObj;
  }

  /**
   * Turns ItemNotExistException into null, but still throws IllegalArgumentException for a null or
   * empty id.
   */
  @Override
  public Item getItemAcceptingNull(ItemId itemId) {
    // Extra method to avoid the ambiguity if ItemId really is null,
    // or does a String is actually called
    if (itemId == null || Strings.isNullOrEmpty(itemId.getItemId())) {
      log.error("L66035 : ItemId must be specified");
      throw new IllegalArgumentException("ItemId must be specified");
    } else {
      try {
        return getItem(itemId);
      } catch (ItemNotExistException e) {
        return null;
      }
    }
  }

  @Override
  public List<Item> getItems(List<ItemId> itemIds) {
    if (itemIds == null) {
      log.error("L66036 : ItemIds must be specified");
      throw new IllegalArgumentException("ItemIds must be specified");
    }

    List<Item> items = new ArrayList<>(itemIds.size());
    for (ItemId itemId : itemIds) {
      items.add(getItemAcceptingNull(itemId));
    }

    return items;
  }

  /**
   * Throws ItemNotExistException when the item is missing, whether the cache is on or off.
   */
  private Item getItemInternal(ValidItemId itemId) throws ItemNotExistException {
    if (!systemParameter.getBoolean(SystemParameters.ITEM_CACHE_ACTIVE)) {
      return loadItem(itemId);
    }

    Ehcache cache = cacheFactory.getCache(CacheName.ITEMS);

    CacheValueHandler<Item> valueHandler = new CacheValueHandler<>();
    // A miss here triggers ItemEntryFactory, which gives null when the database has no such row;
    // that null is what the branch below handles.
    Item item = valueHandler.getUnsafeValue(cache, itemId);

    if (item == null) {
      // if the database entry has been deleted we still have an
      // entry in the cache with NullObject as the value
      // we need to remove this "null" value
      cache.remove(itemId);
      throw new ItemNotExistException("Item does not exist", itemId);
    } else {
      return item;
    }
  }

  /**
   * Loads the item from the database.
   */
  private Item loadItem(ItemId itemId) throws ItemNotExistException {
    StringBuilder sql = new StringBuilder();
    // Backslashes are doubled first and escapeSql then doubles single quotes. For example, a\b'c
    // becomes a\\b''c inside the quoted literal.
    sql.append("SELECT * FROM item WHERE ITEMID='").append(StringEscapeUtils.escapeSql(StringUtils.replace(itemId.getItemId(), "\\", "\\\\"))).append("';");

    try {
      QueryExecutor qe = new QueryExecutor();

      // ItemPopulator maps the row onto an Item; a null result means no row matched.
      Item result = qe.typedOneQuery(sql.toString(), new Item(), new ItemPopulator(itemPropertyService, this));

      if (result == null) {
        log.debug("L65994 : Item not found, itemid: {}", itemId);
        throw new ItemNotExistException("Item not found, itemid: " + itemId, itemId);
      }

      return result;
    } catch (SQLException e) {
      log.error("E80018 : getItem SQLException received {}", e.getMessage(), e);
      // SQL failures become unchecked exceptions, so callers can tell "not found", which is
      // checked, from database errors.
      throw new PricerRuntimeException("getItem SQLException received" + e.getMessage(), e);
    }
  }

  @Override
  public List<ItemSic> getAllItemSICs(ItemId item) {
    return itemSicDao.findAllFromItemId(item.getItemId());
  }

  @Override
  public List<String> getAllSICs(ItemId item) {
    // Gives only the SIC codes for the item, in the order the dao returns its rows.
    List<String> sicList = new LinkedList<>();
    for (ItemSic sic : getAllItemSICs(item)) {
      sicList.add(sic.getSic());
    }
    return sicList;
  }

  @Override
  public ItemUpdateInfo createNewItem(ItemUpdateRequest itemUpdateRequest, List<String> sics)
      throws ItemException, ItemSicException, ItemItemIdExistsAsSicException, ItemSicIdExistsAsItemException, ItemNameException {

    String itemIdString = itemUpdateRequest.getItemId().getItemId();

    // Any whitespace anywhere in the id is rejected; for example, "12 34" and "1234 " both fail.
    if (CharMatcher.WHITESPACE.matchesAnyOf(itemIdString)) {
      throw new ItemNameException("Invalid item id: " + itemIdString);
    }

    // An item id must not match an existing SIC code, because getValidItemId would then resolve it
    // to another item.
    ItemSic existingSIC = itemSicDao.findFromSicCode(itemUpdateRequest.getItemId().getItemId());

    if (existingSIC != null) {
      throw new ItemItemIdExistsAsSicException("ItemId exists as SIC: " + existingSIC.toString());
    }

    try {
      ItemUpdateInfo result = itemUpdateService.createItem(sics, itemUpdateRequest);

      ItemId itemId = itemUpdateRequest.getItemId();
      // Any cache entry for this id is dropped, so the next read loads the newly created row.
      removeItemFromCache(itemId);

      return result;
    } catch (ItemSicIdExistsAsItemException e) {
      // This exception is rethrown as a plain ItemException carrying only its message, so callers
      // of this method see the generic type.
      log.error("E18257 : createNewItem : {}", e.getMessage());
      throw new ItemException(e.getMessage());
    }

  }

  @Override
  public boolean itemExists(ItemId itemId) {
    try {
      // Existence is tested by a full read, which also fills the cache when it is on, and an id
      // that is a SIC code counts as existing.
      getItem(itemId);
      return true;
    } catch (ItemNotExistException e) {
      return false;
    }
  }

  @Override
  public Item getItemForPreload(ItemId itemId) {
    // Returns null when no delayed row exists, so callers can skip preloading without touching the
    // base item.
    Item preloadItem = getItemForPreloadedRequest(itemId);
    if (preloadItem == null) {
      return null;
    }

    try {
      Item baseItem = getItem(itemId);
      // The base properties are copied into a new map, so the preload values put below never
      // change the item from getItem.
      Item mergedItem = new Item(itemId, new HashMap(baseItem.getItemProperties()), baseItem.getSicList());

      // Delayed values override base values; base properties missing from the delayed row, or null
      // in it, keep their current values. For example, base price 10 with delayed price 8 gives
      // merged price 8.
      for (Map.Entry<ItemPropertyName, ItemPropertyValue> entry : preloadItem.getItemProperties().entrySet()) {
        mergedItem.getItemProperties().put(entry.getKey(), entry.getValue());
      }
      return mergedItem;
    } catch (ItemNotExistException e) {
      log.warn(
          "L65216 : Trying to load base item for a preload item. THe base item does not exist while the preload item does. This also means there exists linked labels with no corresponding item. No preloading occured. Internal error for item id: {}",
          itemId);
      return null;
    }
  }

  @Override
  public Collection<String> getTimedUpdatesForExecution(Date endDate) {

    // A new formatter is created on each call, because SimpleDateFormat instances must not be
    // shared between threads.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    synchronized (this) {
      // headSet excludes endDate itself. With times 10:00 and 12:00 and an end date of 12:00, only
      // "…10:00:00" is returned. The list is built inside the lock, so it is a snapshot of the
      // set.
      return timedUpdates.headSet(endDate).stream()
          .map(sdf::format)
          .collect(Collectors.toList());
    }
  }

  @Override
  public void deleteItemDelayed(String itemId, String validFrom) {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    try {
      // The string must use the same yyyy-MM-dd HH:mm:ss pattern produced by
      // getTimedUpdatesForExecution. A parse failure throws before the database row is touched.
      Date parsed = sdf.parse(validFrom);
      synchronized (this) {
        timedUpdates.remove(parsed);
      }
    } catch (ParseException e) {
      throw new PricerRuntimeException("Failed to parse date '" + validFrom + "'.", e);
    }
    itemDBManager.deleteItemDelayed(itemId, validFrom);
  }

  @Override
  public List<Map<ItemPropertyName, ItemPropertyValue>> getItemDelayed(Date date) {

    synchronized (this) {
      // When no pending time lies strictly before the date, the database query is skipped and an
      // empty immutable list is returned.
      if (timedUpdates.headSet(date).isEmpty()) {
        return Collections.EMPTY_LIST;
      }
    }

    return itemDBManager.getItemDelayed(date);
  }

  @Override
  public List<Object[]> getDelayedUpdatesGroupedByDate() {
    return itemDelayedDao.getDelayedUpdatesGroupedByDate();
  }

  @Override
  public List<ItemPropertyValue> getItemPropertyValues(ItemPropertyName itemPropertyName) {
    // An unknown property name gives an empty list instead of an error.
    ItemProperty property = itemPropertyService.getProperty(itemPropertyName.getName());

    List<ItemPropertyValue> itemPropertyValues = new ArrayList<>();

    if (property == null) {
      return itemPropertyValues;
    }

    ResultSet rs = null;

    try (QueryExecutor queryExecutor = new QueryExecutor()) {
      // The column name comes from the property definition, quoted with backticks, and DISTINCT
      // returns each stored value once, with NULL possible.
      String sql = "SELECT DISTINCT `" + property.getName() + "` FROM ITEM";
      rs = queryExecutor.executeQuery(sql);

      while (rs.next()) {
        String value = rs.getString(1);
        itemPropertyValues.add(new ItemPropertyValue(property.getId(), value));
      }
    } catch (SQLException e) {
      // On an SQL error the values read so far are returned, and the error is only logged.
      log.error("L44759 : SQL exception", e);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.error("L44758 : SQL exception", e);
        }
      }
    }

    return itemPropertyValues;
  }

  /**
   * Loads the item from the db where the load is initiated from a preload request.
   */
  private Item getItemForPreloadedRequest(ItemId itemId) {
    // These three handles are released in the finally block whether or not the query succeeds, the
    // connection last.
    IConnection conn = null;
    ResultSet recordSet = null;
    IPreparedStatement stmt = null;

    try {
      conn = dbFactory.createConnection();
      // Only the delayed update with the earliest VALID_FROM is used, that is, the next one due
      // for this item.
      stmt = dbFactory.createPreparedStatement("SELECT * FROM ITEM_DELAYED WHERE ITEMID=?" + " ORDER BY VALID_FROM ASC LIMIT 1", conn);
      stmt.setString(1, itemId.getItemId());
      recordSet = stmt.executeQuery();
      Map<ItemPropertyName, ItemPropertyValue> itemProps = new HashMap<>();

      if (recordSet.next()) {
        int nNumOfCols = recordSet.getMetaData().getColumnCount();
        // JDBC column indexes start at 1, so the loop index is shifted by one when reading
        // metadata and values.
        for (int i = 0; i < nNumOfCols; i++) {
          String colName = recordSet.getMetaData().getColumnName(i + 1);
          ItemProperty property = itemPropertyService.getProperty(colName);

          if (property == null) {
            // someone has tampered with the columns in the item db table
            // this should not happen
            log.error("L65075 : Internal error. Column in item db table not defined as item property, col {}", colName);
          } else {
            // Only non-null column values are added as properties
            String value = recordSet.getString(i + 1);
            if (value != null) {
              itemProps.put(new ItemPropertyName(colName),
                  new ItemPropertyValue(new ItemPropertyName(colName), null, recordSet.getString(i + 1)));
            }
          }
        }
        // The SIC list comes from the SIC table, not the delayed row, so the preload item has the
        // same SICs as the base item.
        return new Item(itemId, itemProps, getAllSICs(itemId));
      }
      return null;
    } catch (SQLException e) {
      log.error("E18047 : DB error when loading preload item info, message: {} for item: {}", e.getMessage(), itemId);
      throw new PricerRuntimeException(e.getMessage(), e);
    } finally {
      try {
        if (recordSet != null) {
          recordSet.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        log.error("E18049 : Exception in closing oPreStmtGetItem {}", e.getMessage(), e);
      }
      dbFactory.freeConnection(conn);
    }
  }

  /**
   * Class responsible to load the item when it previously not existed into the cache.
   */
  private class ItemEntryFactory implements CacheEntryFactory {
    @Override
    public Object createEntry(Object key) throws Exception {
      ValidItemId id = null;

      if (key instanceof ValidItemId) {
        id = (ValidItemId) key;
      }
      else if (key instanceof String) {
        id = new ValidItemId((String) key);
      }
      else {
        log.error("L65995 : String or ValidItemId argument required. Type: {}", key.getClass());
        throw new IllegalArgumentException("String or ValidItemId argument required.");
      }

      try {
        return loadItem(id);

      } catch (ItemNotExistException ie) {
        return null;
      }
    }
  }
  
  @Override
  public ResultCode deleteItem(ItemId itemId, boolean isInteractive) {

    if (itemId == null || itemId.getItemId() == null || itemId.getItemId().isEmpty()) {
      log.error("L66034 : ItemId must be specified");
      throw new IllegalArgumentException("Item must be specified");
    }

    // The id is wrapped directly, with no SIC lookup, so a SIC code passed here is treated as an
    // item id.
    ValidItemId validItemId = new ValidItemId(itemId);
    log.debug("D18014 : Inside deleteItem() for Delete Item Response");
   
    // Image files are removed while the item row still exists, because their names are read from
    // the item's properties.
    handleImagesFromImageAPI(validItemId);

    // Unlink ESLs linked to the item
    log.debug("D18296 : Unlinking any linked ESLs.");
    ResultCode errorCode = null;
    try {
      // Do unlink for PlId and item
      errorCode = PricerApplicationContextHolder.getBean(PricerLabelServiceInternal.class)
        .unlink(null, null, validItemId, null, false, (Integer) null, isInteractive).getResultCode();
    }
    catch (InvalidBarcodeException e) {
      // Since we set barcode to always be null. This Exception will not be thrown 
    }
    
    // ERROR_NO_LINK only means that nothing was linked, so it is treated as success; any other
    // failure stops the delete before the row is removed.
    if (!errorCode.isSuccess() && errorCode != ResultCode.ERROR_NO_LINK) {
      return errorCode;
    }
    else if (errorCode == ResultCode.ERROR_NO_LINK) {
      errorCode = ResultCode.SUCCESS;
    }

    log.debug("D18015 : {} Item is not linked to any PL", validItemId);
  
    // Item not linked to PL
    if(!deleteAndRemoveFromCache(validItemId)) {
      return ResultCode.ERROR_ITEM_ERROR;
    }
    
      log.debug("D18016 : Delete the Item id {} from  the database", validItemId);
      return errorCode;
  }

  /**
   * Deletes the item row by trimmed id and drops it from the cache. It returns false on an SQL
   * error, and in that case the cache is left untouched.
   */
  public boolean deleteAndRemoveFromCache(ItemId itemId) {
    try (QueryExecutor qe = new QueryExecutor()) {
      // As in loadItem, backslashes are doubled and quotes escaped; here the id is also trimmed,
      // so " A1 " deletes item "A1".
      String sql = "delete from item where ITEMID ='" + StringEscapeUtils.escapeSql(itemId.getItemId().trim().replace("\\", "\\\\")) + "'";
      qe.executeUpdate(sql);
    } catch (SQLException e) {
      log.error("L65997 : Error when deleting item, message: {}", e.getMessage(), e);
      return false;
    }
    // remove item cache by item id
    removeItemFromCache(itemId);
    return true;
  }

  private void handleImagesFromImageAPI(ValidItemId itemId) {
    // Do this before deleting the item however, if there is an error it is
    // ok, not so serious since we "leak" something small remaining on the disk
    // only. It would be worse the other way around, if the image remains but
    // not the item.
    List<ItemProperty> imageProps = new ArrayList<>();
    for (ItemProperty prop : itemPropertyService.getProperties()) {
      String name = prop.getName();
      // Image properties are named like WIDTHxHEIGHT_N with a one- or two-digit suffix. For
      // example, 200x96_1 and 200x96_12 match, while 200x96_123 and logo do not.
      if (name.matches("\\d+x\\d+_\\d{1,2}")) {
        imageProps.add(prop);
      }
    }

    if (imageProps.size() > 0) {
      try {
        // getItem resolves SIC codes again; an item that is already gone simply means there are no
        // images to remove.
        Item item = getItem(itemId);
        for (ItemProperty prop : imageProps) {
          String imageFileName = item.getItemPropertyString(prop.getId());
          if ((imageFileName != null && !imageFileName.isEmpty()) && StringUtils.containsIgnoreCase(imageFileName, "image_api")) {
            // the file name only has to contain image_api, not start with it,
            // so that image files passed directly by parameter are deleted as well
            File fp = new File(FilenameUtils.separatorsToSystem("images\\" + imageFileName));

            // A name such as ../x resolves outside images and is skipped, so only files within
            // that folder are deleted.
            if (!isInsideFolder(new File("images"), fp)) {
              log.warn("Image file name points outside the images folder, file not deleted: {}", imageFileName);
              continue;
            }

            if (!fp.delete()) {
              // Do not do anything about files it is not worth it
              log.warn(
                  "W18340 : Unable to delete file passed through image api during item delete, safe to " + "ignore, leaves small file on disk, file: {}",
                  FilenameUtils.separatorsToSystem("images\\" + imageFileName));
            }
          }
        }
      } catch (ItemNotExistException e) {
        // no item, so there are no images to delete
      }
    }
  }

  /**
   * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
   * check. The folder itself does not count as inside it, and any I/O error counts as outside.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      java.nio.file.Path folderPath = folder.getCanonicalFile().toPath();
      java.nio.file.Path filePath = file.getCanonicalFile().toPath();
      return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public List<String> supplementaryItemSearch(String value) {

    // The configured list names the item columns to search.
    List<String> searchColumns = uiConfigurationService.getUiConfiguration(UiConfigurationEnum.SUPPLEMENTARY_ITEM_SEARCH).getValue();

    // Convert list to array
    String[] itemPropertyArray = searchColumns.toArray(new String[searchColumns.size()]);

    String unmodifiedValue = value;

    // The modified form of the value is tried first; the raw input is used only when that finds
    // nothing. Both searches run only when the first one is empty.
    value = itemIdModifier.getModifiedItemId(value);

    List<String> itemIds = itemDBManager.supplementaryItemSearch(itemPropertyArray, value);

    if (itemIds.isEmpty()) {
      itemIds = itemDBManager.supplementaryItemSearch(itemPropertyArray, unmodifiedValue);
    }

    return itemIds;
  }

  @Override
  public RemoteItem getItemRemote(String itemId) {

    log.debug("D36138 : rmi : Inside PricerServer.getItem with ItemId {}", itemId);
    // A null or blank id gives null instead of an exception, unlike a missing item, which throws.
    if (itemId == null || itemId.trim().equals("")) {
      return null;
    } else {
      RemoteItem remoteItem = new RemoteItem();

      try {
        ValidItemId validItemId = getValidItemId(itemId);
        Item item = getItem(validItemId);
        Map<String, String> itemProperties = new HashMap<>();
        // Properties are flattened to name-to-value strings for the remote caller. SIC codes
        // resolve to their item, so the map is that item's data.
        for (Map.Entry<ItemPropertyName, ItemPropertyValue> e : item.getItemProperties().entrySet()) {
          itemProperties.put(e.getKey().getName(), e.getValue().getValue());
        }
        Map<String, String> map = new HashMap<>(itemProperties);
        remoteItem.setItemProperties(map);
        return remoteItem;
      } catch (ItemNotExistException e) {
        log.debug("D52181 : rmi : Item with ItemId {} does not exist.", itemId);
        // Every failure, including a missing item, reaches the remote caller as a RuntimeException
        // holding only the message.
        throw new RuntimeException(e.getMessage());
      } catch (Exception e) {
        log.debug("D36139 : rmi : Exception Occured in PricerServer.getItem method with ItemId {}", itemId, e);
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  @Override
  public List<RemoteItem> getItemDelayed(String itemID) {

    log.debug("D36298 : rmi : Inside PricerServer.getItem with ItemId {}", itemID);
    if (itemID == null || itemID.trim().equals("")) {
      return null;
    } else {
      try {
        // The id is resolved through the SIC table, and the item must exist; otherwise the failure
        // is rethrown as a RuntimeException.
        return itemDBManager.getItemDelayed(getItem(getValidItemId(itemID)));
      } catch (Exception e) {
        log.debug("D36299 : rmi : Exception Occurred in PricerServer.getItem method with ItemId {}", itemID, e);
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  @Override
  public Map<String, String> getPLInfo(String plBarcode) {
    // Finds the item linked to the barcode. When it has no stored item, null is passed on, and
    // getPLInfo gets only the barcode to work with.
    String itemId = itemDBManager.getItemIdLinkedToBarcode(plBarcode);

    Item item = null;

    try {
      item = getItem(new ValidItemId(itemId));
    } catch (ItemNotExistException e) {
      // do nothing, we just pass null to the DB query
    }

    return itemDBManager.getPLInfo(plBarcode, item);
  }

  @Override
  public List<Item> getItems(int start, int numberOfItems) {
    if (start < 0) {
      throw new IllegalArgumentException("Start value must be 0 or greater!");
    }

    List<Item> result = null;

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM item WHERE 1 LIMIT ").append(start).append(", ").append(numberOfItems).append(";");

    try {
      QueryExecutor qe = new QueryExecutor();

      result = qe.typedListQuery(sql.toString(), new Item(), new ItemPopulator(itemPropertyService, this));

    } catch (SQLException e) {
      log.error("E80014 : doCheck: SQLException received" + e.getMessage(), e);
    }

    return result;
  }

  @Override
  public int getNumberOfLinkedItems() {
    QueryExecutor qe = new QueryExecutor();
    try {
      // Counts distinct items in eclink, leaving out rows whose item reference is '-1'; a query
      // failure is reported as 0.
      return qe.executeIntQuery("SELECT COUNT(DISTINCT LINITEMIDREF) FROM eclink WHERE LINITEMIDREF != '-1'");
    } catch (SQLException ex) {
      log.error("E52147 : Count of linked items failed.", ex);
      return 0;
    }
  }

  @Override
  public int getItemsCount() {
    return itemDBManager.getItemsCount();
  }
  
  @Override
  public List<RemoteItem> getLinkedItems(ESLBarcode barcode) throws UnknownDeviceTypeException, InvalidBarcodeException {
    ValidESLBarcode valid = new ValidESLBarcode(barcode);

    // Labels of unknown device types are rejected before any query runs.
    if (!validationService.validateDeviceType(valid)) {
      throw new UnknownDeviceTypeException("Unknown Device Type: " + valid.getPLId());
    }

    List<RemoteItem> result = new ArrayList<>();

    // The outer join keeps every visible link of the label, so a link whose item row is missing
    // still gives a map with null values.
    String sql = "SELECT i.* FROM `eclink` l LEFT OUTER JOIN `item` i ON i.`ITEMID` = l.`LINITEMIDREF` WHERE l.`LINPLIDREF`=" + valid.getPLId()
        + " AND l.VISIBLE=1";

    try (QueryExecutor qe = new QueryExecutor()) {
      ResultSet rs = qe.executeQuery(sql);

      // Get column names only once
      List<String> columnNames = qe.getColumnNames();

      while (rs.next()) {
        RemoteItem itemData = new RemoteItem();

        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < columnNames.size(); i++) {
          map.put(columnNames.get(i), rs.getString(i + 1));
        }

        itemData.setItemProperties(map);
        result.add(itemData);
      }
    } catch (SQLException e) {
      // On an SQL error the items collected so far are returned, and the error is only logged.
      log.error("E80105 : SQL Error: {}", e.getMessage(), e);
    }

    return result;
  }
}
