/*
 * Serializable bean of a category, a key and a list of values, built empty and filled through
 * setters; getDefaultValue finds the matching UiConfigurationEnum constant.
 */
package se.tortevio.r3_3.remote.web;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.commons.web.ConfigurationCategory;
import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.commons.web.UiConfigurationEnum;

/**
 * The copy of a UI configuration setting that is handed to clients: its category, key and values.
 */
@Data
@NoArgsConstructor
public class RemoteUiConfig implements UiConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    private ConfigurationCategory category;
    private String key;
    private ArrayList<String> value;

    /**
     * The default of the same setting, or null for a setting that has none.
     */
    @Override
    public UiConfiguration getDefaultValue() {
        for (UiConfigurationEnum setting : UiConfigurationEnum.values()) {
            // The first constant that matches both category and key wins; a key that matches only
            // under another category is passed over.
            if (setting.getCategory() == category && setting.getKey().equals(key)) {
                return setting.getDefaultValue();
            }
        }
        return null;
    }
}
