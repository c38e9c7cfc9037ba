/*
 * Builds a map from item property ids to default values. loadDefaultESLProperties fills it from
 * every system-defined item property that is required, visible in the GUI and sourced from labels.
 * getAllESLProperties returns the live map, so callers see later additions and can change it.
 */
package se.tortevio.eslconfig;

import java.util.HashMap;
import java.util.Map;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;

public class ESLProperties {

    private Map<ItemPropertyId, String> eslProperties = new HashMap<>();


    public void addESLProperty(ItemPropertyId id, String defaultValue) {
        // A repeated id overwrites the earlier default. HashMap keeps null values, so an id mapped
        // to null still counts as present.
        eslProperties.put(id, defaultValue);
    }

    public Map<ItemPropertyId, String> getAllESLProperties() {
        return eslProperties;
    }

    public void loadDefaultESLProperties() {
        // Automatically adds all representations of system properties.
        for (SystemDefinedItemProperty x : SystemDefinedItemProperty.values()) {
            if (x.isRequired() && x.isVisibleInGui()
                    && x.getSourceType() == ItemPropertyId.ItemPropertySourceType.LABEL) {
                // Only these two matches get an empty-string default; every other match maps to
                // null.
                if (x == SystemDefinedItemProperty.PLBARCODE || x == SystemDefinedItemProperty.SUBCELL) {
                    // Has non null defaults
                    addESLProperty(x.getDefaultItemPropertyId(), "");
                } else {
                    addESLProperty(x.getDefaultItemPropertyId(), null);
                }
            }
        }
    }

}
