/*
 * Stores item property updates that take effect later in the item_delayed table and reads back
 * when they are due. addEntry inserts one row per request and binds the given date in place of the
 * valid-from property's value. findAllDelayedUpdates lists the distinct due dates.
 * getDelayedUpdatesGroupedByDate counts rows per date, earliest first. The entity manager is
 * injected by the persistence context through the setter.
 */
package se.tortevio.jpa.dao.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.ItemUpdateRequest;

@Repository("ItemDelayedDao")
public class ItemDelayedDao {
  private static final  Logger log = LogManager.getLogger(ItemDelayedDao .class);

  private EntityManager entityManager;

  @PersistenceContext
  public void setEntityManager(EntityManager entityManager) { this.entityManager = entityManager; }

  public void addEntry(ItemUpdateRequest itemUpdateRequest, Date validFrom) {

    List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries = new ArrayList<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>>(itemUpdateRequest.getPropertyMap().entrySet());
    StringBuilder sb = new StringBuilder();
    sb.append("INSERT INTO item_delayed (");
    {
      boolean first = true;
      for(Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry : entries) {
        if(first) {
          first = false;
        } else {
          sb.append(",");
        }
        // Column names are taken from each key's getName() exactly as they stand, and the list
        // order matches the binding loop below.
        sb.append(entry.getKey().getName());
      }
    }
    sb.append(") VALUES (");
    {
      boolean first = true;
      for(Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry : entries) {
        if(first) {
          first = false;
        } else {
          sb.append(",");
        }
        sb.append("?");
      }
    }
    sb.append(")");

    Query q = entityManager.createNativeQuery(sb.toString());
    {
      int i = 1;
      for(Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry : entries) {
        // For the entry whose key name equals the valid-from property name, the validFrom Date is
        // bound instead of that entry's string value. That column is written only if the key is
        // present in the map. All other values are bound untrimmed.
        if(SystemDefinedItemProperty.VALID_FROM.getName().equals(entry.getKey().getName())) {
          q.setParameter(i++, validFrom);
        } else {
          q.setParameter(i++, entry.getValue().getValue());
        }
      }
    }

    q.executeUpdate();
  }

  public Collection<Date> findAllDelayedUpdates() {
    // Each element is the VALID_FROM value of one distinct due date, typed as whatever the driver
    // returns for that column.
    Query q = entityManager.createNativeQuery("SELECT DISTINCT VALID_FROM FROM ITEM_DELAYED");
    return q.getResultList();
  }

  public List<Object[]> getDelayedUpdatesGroupedByDate() {
    // Each Object[] holds the date at index 0 and its row count at index 1. For example, three
    // rows due at one date and one at a later date give [[d1, 3], [d2, 1]].
    Query q = entityManager.createNativeQuery("SELECT VALID_FROM, count(*) FROM ITEM_DELAYED group by VALID_FROM ORDER BY VALID_FROM ASC");
    return q.getResultList();
  }
}
