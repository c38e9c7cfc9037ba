/*
 * Spring service that serves and edits localized resources by delegating each call to a new
 * ResourceBundleDAO created inside that call, so no DAO or other state is shared between calls.
 * Only getAvailableLocales adds logic of its own: it appends Locale.US when none of the stored
 * locales is English.
 */
package se.tortevio.resources;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.springframework.stereotype.Service;

import se.tortevio.jpa.dao.ResourceBundleDAO;

@Service("ResourceService")
public class ResourceServiceImpl implements ResourceServiceInternal {

    @Override
    public Map<String, String> getResourceBundle(Locale locale) {
        ResourceBundleDAO dao = new ResourceBundleDAO();
        return dao.getResourceBundle(locale);
    }

    @Override
    public List<Locale> getAvailableLocales() {
        ResourceBundleDAO dao = new ResourceBundleDAO();
        List<Locale> availableLocales = dao.getAvailableLocales();

        // English is always offered, even when no English resources are stored
        boolean hasEnglish = false;
        for (Locale l : availableLocales) {
            // Only language codes are compared, so a stored en_GB or plain en counts as English
            // and stops Locale.US from being added.
            if (l.getLanguage().equals(new Locale("en").getLanguage())) {
                hasEnglish = true;
                break;
            }
        }
        if (!hasEnglish) {
            // This adds to the list the DAO returned. An empty list from the DAO therefore comes
            // back as just [en_US].
            availableLocales.add(Locale.US);
        }

        return availableLocales;
    }

    @Override
    public void updateResources(Properties resources, Locale locale) {
        ResourceBundleDAO dao = new ResourceBundleDAO();
        dao.updateResources(resources, locale);

    }

    @Override
    public void deleteResources(Locale locale) {
        ResourceBundleDAO dao = new ResourceBundleDAO();
        dao.deleteResources(locale);
    }
}
