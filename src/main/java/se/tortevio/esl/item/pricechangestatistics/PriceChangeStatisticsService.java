package se.tortevio.esl.item.pricechangestatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcher;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.ItemUpdateInfo;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

/**
 * Sorts an item update into a price change or a general item change, and queues audit timestamp
 * updates for price changes.
 */
@Service("PriceChangeStatisticsService")
public class PriceChangeStatisticsService
{
    private static final Logger log = LogManager.getLogger(PriceChangeStatisticsService.class);

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private BackgroundJobDispatcher dispatcher;

    @Autowired
    private SystemParameterInternal systemParameter;



    /**
     * When the statistics switch is on and a configured price field changed, only priceChanged is
     * set and the method returns early. Otherwise itemChanged is set if an existing item has a
     * differing property. It is also set for a new item or when no old values are given.
     */
    public ItemUpdateInfo handlePriceChangeStats(ItemUpdateRequest itemUpdateRequest, Map<ItemPropertyName, ItemPropertyValue> oldValues, boolean isNew) throws ItemException
    {
        // Save price change audit statistics
        ItemUpdateInfo info = new ItemUpdateInfo();
        // With the switch off, only the general item change check below runs.
        if (systemParameter.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH))
        {
            ItemPropertyId pfiUpdPropId = itemPropertyService.getProperty(SystemDefinedItemProperty.PFI_UPDATE_TIME).getId();

            if (isPriceUpdate(itemUpdateRequest, oldValues))
            {
                String dpt = "Default";
                // A price update must carry PFI_UPDATE_TIME, or an unchecked
                // IllegalArgumentException is thrown. The value needs at least ten characters,
                // since its first ten are queued to PCSUpdater.
                if (!itemUpdateRequest.containsProperty(pfiUpdPropId))
                {
                    log.error("E65998 : PFI_UPDATE_TIME missing, internal error.");
                    throw new IllegalArgumentException("PFI_UPDATE_TIME missing, internal error.");
                }
                // Update the audit time stamps
                dispatcher.addBackgroundJob(new PCSUpdater(itemUpdateRequest.getPropertyValue(pfiUpdPropId).substring(0, 10)));

                // Department is taken from the request first, then from the old values, and is
                // "Default" if neither has one.
                ItemPropertyId itemDeptRefId = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMDPTIDREF).getId();
                String tmp = itemUpdateRequest.getPropertyValue(itemDeptRefId);
                if (tmp != null)
                {
                    dpt = tmp;
                } else
                {
                    ItemPropertyValue oldDept = oldValues != null ? oldValues.get(itemDeptRefId) : null;
                    tmp = oldDept != null ? oldDept.getValue() : null;
                    if (tmp != null)
                    {
                        dpt = tmp;
                    }
                }

                // The early return leaves itemChanged unset for price changes.
                info.setPriceChanged(true);

                return info;

            }
        }

        // If it already exists
        if (!isNew && oldValues != null && !oldValues.isEmpty())
        {
            // iterate all the existing properties
            for (Map.Entry<ItemPropertyName, ItemPropertyValue> entry : oldValues.entrySet())
            {
                // The new item does is dependent only for this specific property - if null, we don't care
                String newVal = itemUpdateRequest.getPropertyValue(entry.getKey());
                // A property missing from the request (null) never counts as a change. The first
                // difference ends the loop.
                if (newVal != null && !newVal.equals(entry.getValue().getValue()))
                {
                    info.setItemChanged(true);
                    return info;
                }
            }
        }
        // Else always mark as changed
        else
        {
            // New items, and items with null or empty old values, always count as changed.
            info.setItemChanged(true);
        }

        return info;
    }

    /**
     * <p/>
     * Returns if the update is a price update
     *
     * @param itemUpdateRequest         the update request
     * @param hmCurrentProperties the current property values, null means new object!
     * @return true if it is a price update, else false
     */
    private boolean isPriceUpdate(ItemUpdateRequest itemUpdateRequest, Map<ItemPropertyName, ItemPropertyValue> hmCurrentProperties)
    {
        // Skip if there is nothing to compare
        Collection<ItemPropertyId> auditItemProperties = getPriceFields();

        // With no request, no property map or no field list there is nothing to compare, so it is
        // not a price update.
        if (itemUpdateRequest == null || itemUpdateRequest.getPropertyMap() == null || auditItemProperties == null)
        {
            return false;
        }

        // If there are no old properties it is a new item, so any price field counts
        if (hmCurrentProperties == null)
        {
            // For a new item, the presence of any price field counts, whatever its value.
            for (ItemPropertyId szAuditProperty : auditItemProperties)
            {
                if (itemUpdateRequest.containsProperty(szAuditProperty))
                    return true;
            }

        }
        // Else we need to check the properties against the current properties
        else
        {
            for (ItemPropertyId szAuditProperty : auditItemProperties)
            {
                if (itemUpdateRequest.containsProperty(szAuditProperty))
                {
                    // A price field that has no current value gives oldValue null, so it counts as
                    // changed.
                    String newValue = itemUpdateRequest.getPropertyValue(szAuditProperty);
                    ItemPropertyValue property = hmCurrentProperties.get(szAuditProperty);
                    String oldValue = property == null ? null : property.getValue();

                    // If the value differs from the current value, the price changed
                    if (!newValue.equals(oldValue))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * <p/>
     * Returns the list of fields that is of interest to be
     * aggregated into the statistics
     *
     * @return list of fields
     */
    private List<ItemPropertyId> getPriceFields()
    {
        // An unset or empty PRICE_FIELDS yields an empty list, so no update is ever a price
        // update.
        List<ItemPropertyId> result = new ArrayList<>();

        String pricefields   = systemParameter.getString(SystemParameters.PRICE_FIELDS);
        if (pricefields == null || pricefields.length() == 0) {
            log.debug("L65095 : No price fields configured, no statistics saved.");
            return result;
        }
        // Comma-separated property names, trimmed: " A , B" gives "A" and "B".
        String[] pricefieldsTokens = pricefields.split(",");
        for (int i = 0; i < pricefieldsTokens.length; i++)
        {
            ItemPropertyId prop = itemPropertyService.getProperty(pricefieldsTokens[i].trim()).getId();
            // Unknown names are logged and skipped rather than failing the update.
            if (prop != null)
                result.add(prop);
            else
                log.error("E80016 : Price property does not exist: please correct error: " + pricefieldsTokens[i].trim());
        }

        return result;
    }


}
