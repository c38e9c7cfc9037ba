package se.tortevio.jpa.dao.item;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.item.ItemSic;
import se.tortevio.jpa.exception.PricerMultipleResultException;
import se.tortevio.jpa.exception.PricerNoResultException;

/**
 * Item SIC DAO extension.
 *
 */
@Repository("ItemSicDao")
public class ItemSicDao extends PricerSpringDAOBase<ItemSic>
{
    private static final Logger log = LogManager.getLogger(ItemSicDao.class);

    /**
     * Constructor. Generic type set to ItemSic.class
     */
    public ItemSicDao()
    {
        super(ItemSic.class);
    }

    /**
     * Find item SIC using SIC-code.
     *
     * The SIC-code is <b>not</b> unique term used in PRC, hence the returned data might be an arbitrary result.
     *
     * @param sic The SIC-code to look for.
     * @return the Item SIC data object, null otherwise.
     */
    public ItemSic findFromSicCode(String sic)
    {
        // No match is logged only at trace level, while several matches are logged as errors. Both
        // cases return null.
        try
        {
            return getSingleResult("ItemManagementQueries.FindItemSicFromSIC", false, "sic", sic);
        }
        catch (PricerNoResultException e)
        {
            log.trace("T37079 : PricerNoResultException : sic=" + sic);
        }
        catch (PricerMultipleResultException e)
        {
            log.error("E37080 : PricerMultipleResultException : sic=" + sic, e);
        }
        return null; // At this point the exception has been logged already..
    }

    /**
     * Find all item SIC using item ID.
     *
     * @param itemid The item ID to look for.
     * @return the list of Item SIC data objects, emtpy list otherwise.
     */
    public List<ItemSic> findAllFromItemId(String itemid)
    {
        return getAll("ItemManagementQueries.FindAllItemSICsFromItemId", "itemid", itemid);
    }

    /**
     * Find any used SICs in the list of supplied {@link ItemSic} objects.
     *
     * @param itemSics the list of SICs to look for in the DB.
     * @return a list of strings representing the SICs that are in use, empty list otherwise.
     */
    public List<String> findUsedSics(List<ItemSic> itemSics)
    {
        // Builds one placeholder per SIC. With three SICs the SQL is SELECT sic FROM item_sic
        // WHERE itemid!=? AND sic IN (?,?,?); position 1 holds the item id and positions 2 to 4
        // hold the SICs. The list must not be empty, since its first element supplies the item id.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT sic FROM item_sic WHERE itemid!=? AND sic IN (");
        String[] parameters = new String[itemSics.size()];
        Arrays.fill(parameters, 0, parameters.length, "?");
        sql.append(StringUtils.join(parameters, ","));
        sql.append(");");
        Query q = getEntityManager().createNativeQuery(sql.toString());
        // Set first parameter to (any) itemid of the item that we suspect should not be in imported text.
        int i = 0;
        // Only the first element's item id is bound, so every SIC is compared against that single
        // item.
        q.setParameter(++i, itemSics.get(0).getItemid());
        for (ItemSic sic : itemSics)
            q.setParameter(++i, sic.getSic());
        return q.getResultList();
    }

    /**
     * Remove all sics connected with an item
     *
     * @param itemId the item to remove all sics from
     */
    public void removeByitemId(ItemId itemId) {
        Query q = getEntityManager().createNamedQuery("ItemManagementQueries.DeleteSicsByItemId");

        q.setParameter("itemid", itemId.getItemId());
        // This is a bulk delete, so ItemSic entities already loaded in the persistence context are
        // not changed by it.
        q.executeUpdate();
    }

}
