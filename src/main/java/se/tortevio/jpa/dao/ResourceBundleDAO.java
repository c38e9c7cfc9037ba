/*
 * Reads and writes localized message entries keyed by language code. Lookups return a key-to-value
 * map for one language or the list of stored languages as locales. Updates upsert or delete one
 * language's entries. Each public method gets the entity manager, does its work and releases the
 * manager in a finally block, and both write methods begin and commit their own transaction
 * directly.
 */
package se.tortevio.jpa.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.ResourceEntry;

public class ResourceBundleDAO extends PricerDAOBase<ResourceEntry>{

	public ResourceBundleDAO() {
		super(ResourceEntry.class);
	}

	public Map<String, String> getResourceBundle(Locale locale) {
		try {
			String lang = locale.getLanguage();
			if (lang.length() == 0) {
				// An empty language, as in Locale.ROOT, is looked up under "C".
				lang = "C";
			}
			List<ResourceEntry> resourceBundle = getAll("resource_by_locale",
					"locale", lang);
			Map<String, String> resourceMap = new HashMap<>();
			// If a key appears twice, the value of the last row returned is kept.
			for (ResourceEntry r : resourceBundle)
				resourceMap.put(r.getKey(), r.getValue());
			return resourceMap;
		} finally {
			releaseEntityManager();
		}
	}

	public List<Locale> getAvailableLocales() {
		try {
			List<String> localeNames = getEntityManager().createNamedQuery("all_locales").getResultList();
			List<Locale> locales = new ArrayList<>();
			for (String name : localeNames) {
				// Each stored name becomes a language-only Locale; for example, "sv" gives a
				// Locale with no country.
				locales.add(new Locale(name));
			}
			return locales;

		} finally {
			releaseEntityManager();
		}
	}

	public void updateResources(Properties resources, Locale locale) {
		try {
			EntityManager em = getEntityManager();
			em.getTransaction().begin();
			// One native MySQL upsert is reused, and all four parameters are rebound for each
			// entry. Parameter 4 repeats the value for the ON DUPLICATE KEY branch, so existing
			// keys are overwritten.
			Query q = em
					.createNativeQuery("INSERT INTO `message_resources` (`KEY_NAME`,`LANG`,`VALUE`) VALUES (?,?,?) ON DUPLICATE KEY UPDATE VALUE=?");
			for (Map.Entry<Object, Object> e : resources.entrySet()) {
				q.setParameter(1, e.getKey());
				q.setParameter(2, locale.getLanguage());
				q.setParameter(3, e.getValue());
				q.setParameter(4, e.getValue());
				q.executeUpdate();
			}
			// All entries share one transaction, which is committed only after the loop finishes.
			em.getTransaction().commit();

		} finally {
			releaseEntityManager();
		}
	}

	public void deleteResources(Locale locale) {
		try {
			EntityManager em = getEntityManager();
			em.getTransaction().begin();
			Query q = em
					.createNamedQuery("delete_locales");
			// Only the language part is bound, so country variants of one language share the same
			// entries.
			q.setParameter("locale",locale.getLanguage());
			q.executeUpdate();
			em.getTransaction().commit();

		} finally {
			releaseEntityManager();
		}
	}

}
