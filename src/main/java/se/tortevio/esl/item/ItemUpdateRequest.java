package se.tortevio.esl.item;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.util.DateTimeService;

/**
 * A request always carries the ITEMID property and a PFI_UPDATE_TIME property. Both are added by
 * the two-argument constructor.
 */
@ToString
public class ItemUpdateRequest {
    @Getter
    private final ItemId itemId;
    private final Map<ItemPropertyName, ItemPropertyValue> properties;

    @Getter
    private List<String> sics;
    /**
     * Same pattern used for the PFI_UPDATE_TIME value added when the caller supplies none.
     */
    public static final SimpleDateFormat pfiUpdateTimeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Description : Constructor to set itemId, itemProperties and sics
     *
     * @param itemId         The itemId parameter
     * @param itemProperties The itemProperties parameter
     * @param sics           The sics parameter
     */
    public ItemUpdateRequest(ItemId itemId, Map<ItemPropertyName, ItemPropertyValue> itemProperties, List<String> sics) {
        // sics is set after delegation. The two-argument constructor leaves it null, which
        // updateItem treats as "keep the current sics".
        this(itemId, itemProperties);
        this.sics = sics;
    }

    /**
     * Constructor to set itemId and itemProperties
     *
     * @param itemId         The itemId parameter
     * @param itemProperties The itemProperties parameter
     */
    public ItemUpdateRequest(ItemId itemId, Map<ItemPropertyName, ItemPropertyValue> itemProperties) {
        this.itemId = itemId;
        // Copied so that adding ITEMID and the update time does not change the caller's map.
        this.properties = new HashMap<>(itemProperties);
        ItemPropertyId itemPropId = ItemProperty.getItemProperty(SystemDefinedItemProperty.ITEMID, false).getId();
        // The item id property always mirrors itemId and replaces any value the caller put under
        // that key.
        this.properties.put(itemPropId, new ItemPropertyValue(itemPropId, itemId.getItemId()));

        ItemPropertyId pfiUpdateTimeId = SystemDefinedItemProperty.PFI_UPDATE_TIME.getDefaultItemPropertyId();
        // A caller-supplied update time is kept. Otherwise the current time from DateTimeService
        // is used, so the Spring context must be available when the request is built.
        if (!properties.containsKey(pfiUpdateTimeId)) {
            Date currentDate = PricerApplicationContextHolder.getBean(DateTimeService.class).getCurrentDate();
            SimpleDateFormat updateTimeFormat = (SimpleDateFormat) pfiUpdateTimeDateFormat.clone();
            this.properties.put(pfiUpdateTimeId, new ItemPropertyValue(pfiUpdateTimeId, updateTimeFormat.format(currentDate)));
        }
    }

    /**
     * Description : Method to get property value from key and properties map
     *
     * @param key The key parameter
     * @return itemPropertyValue.getValue()
     */
    public String getPropertyValue(ItemPropertyName key) {
        ItemPropertyValue itemPropertyValue = properties.get(key);
        if (itemPropertyValue == null) {
            return null;
        } else {
            return itemPropertyValue.getValue();
        }
    }

    /**
     * Description : Method to get property map
     *
     * @return The properties parameter
     */
    public Map<? extends ItemPropertyName, ItemPropertyValue> getPropertyMap() {
        // Returns the internal map itself, so changes made through it alter this request.
        return properties;
    }

    /**
     * Description : Method to check whether property map contains the specific key
     *
     * @param key The key parameter
     * @return true if properties key contains key
     */
    public boolean containsProperty(ItemPropertyId key) {
        return properties.containsKey(key);
    }

    /**
     * Description : Method to remove property from ItemPropertyId and get ItemPropertyValue
     *
     * @param key The key parameter
     * @return the removed value, or null if the key was not present
     */
    public String removeProperty(ItemPropertyId key) {
        ItemPropertyValue removed = properties.remove(key);
        return removed == null ? null : removed.getValue();
    }

    /**
     * Description : Method to put property from ItemPropertyName and ItemPropertyValue value
     *
     * @param key   The key parameter
     * @param value The value parameter
     * @return the previous value, or null if the key was not present
     */
    public String putProperty(ItemPropertyName key, ItemPropertyValue value) {
        ItemPropertyValue previous = properties.put(key, value);
        return previous == null ? null : previous.getValue();
    }
}
