/*
 * Writes item rows with native SQL built from an update request's property map. updateItem sets
 * the columns named by the map's keys on the row whose ITEMID matches, createItem inserts a row
 * with those columns, and itemExists checks whether a row with the given id exists. The entity
 * manager comes from the persistence context through the setter and must be set before any method
 * runs. Both write methods walk the same list of entries twice, once for column names and once for
 * bound values, so each column lines up with its value.
 */
package se.tortevio.jpa.dao.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.esl.item.ItemUpdateRequest;

@Repository("ItemDao")
public class ItemDao {
  private static final  Logger log = LogManager.getLogger(ItemDao .class);

  private EntityManager entityManager;

  @PersistenceContext
  public void setEntityManager(EntityManager entityManager) { this.entityManager = entityManager; }

  public void updateItem(ItemUpdateRequest itemUpdateRequest) {

    // The entry set is copied into a list once and iterated twice, so the i-th column written into
    // the SQL and the i-th positional parameter bound below come from the same entry.
    List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries = new ArrayList<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>>(itemUpdateRequest.getPropertyMap().entrySet());
    StringBuilder sb = new StringBuilder();

    sb.append( "UPDATE item SET ");
    {
      boolean first = true;
      for(Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry : entries) {
        if(first) {
          first = false;
        } else {
          sb.append(",");
        }
        // Only the column name goes into the SQL text, wrapped in backticks; each value is a ?
        // placeholder. For example, keys "price" and "name" give UPDATE item SET
        // `price`=?,`name`=? WHERE ITEMID=?.
        sb.append('`').append(entry.getKey().getName()).append('`').append("=?");
      }
    }
    sb.append(" WHERE ").append("ITEMID").append("=?");

    Query q = entityManager.createNativeQuery(sb.toString());
    {
      int i = 1;
      for(Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry : entries) {
        // Positional parameters start at 1, and values are trimmed before binding. After the loop,
        // i equals the entry count plus one, which is the WHERE placeholder, so with two entries
        // the item id is bound at position 3.
        q.setParameter(i++, entry.getValue().getValue().trim());
      }
      q.setParameter(i, itemUpdateRequest.getItemId().getItemId());
    }

    // executeUpdate in JPA needs an active transaction, so the caller must supply one.
    q.executeUpdate();
  }

  public void createItem(ItemUpdateRequest itemUpdateRequest) {

    List<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>> entries = new ArrayList<Map.Entry<? extends ItemPropertyName, ItemPropertyValue>>(itemUpdateRequest.getPropertyMap().entrySet());
    StringBuilder sb = new StringBuilder();
    // This builds INSERT INTO item (`a`,`b`) VALUES (?,?) with one placeholder per entry. No
    // separate item id is bound, so the id is written only if it is one of the map's keys.
    sb.append("INSERT INTO item (");
    {
      boolean first = true;
      for(Map.Entry<? extends ItemPropertyName, ItemPropertyValue> entry : entries) {
        if(first) {
          first = false;
        } else {
          sb.append(",");
        }
        sb.append('`').append(entry.getKey().getName()).append('`');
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
        q.setParameter(i++, entry.getValue().getValue().trim());
      }
    }

    q.executeUpdate();
  }

  public boolean itemExists(ItemId validItemId) {

    Query q = entityManager.createNativeQuery("SELECT ITEMID FROM ITEM WHERE ITEM.ITEMID=?");
    q.setParameter(1, validItemId.getItemId());
    try {
      // getSingleResult throws NoResultException when no row matches, and that exception is turned
      // into false.
      q.getSingleResult();
      return true;
    } catch (NoResultException nre) {
      return false;
    }

  }
}
