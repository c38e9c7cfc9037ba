package se.tortevio.resources;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Access to the localized text resources that are stored per locale.
 */
public interface ResourceService {

    /**
     * Returns the resources of one locale as a key to text map.
     */
    public abstract Map<String, String> getResourceBundle(Locale locale);

    /**
     * Locales that can be offered for selection.
     */
    public abstract List<Locale> getAvailableLocales();

    /**
     * Updates all, if already present in DB, or stores new resources to resource table.
     *
     * @param resources properties to be saved
     * @param locale locale which resources belong to
     */
    public abstract void updateResources(Properties resources, Locale locale);

    /**
     * Deletes all resources for locale provided.
     *
     * @param locale locale whose resources are deleted
     */
    public abstract void deleteResources(Locale locale);

}
