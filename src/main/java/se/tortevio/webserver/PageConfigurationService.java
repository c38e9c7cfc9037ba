/*
 * Reads and saves a page's configuration entries by page name; the wildcard lists accept any
 * PageConfiguration subtype.
 */
package se.tortevio.webserver;

import java.util.List;

import se.tortevio.commons.web.PageConfiguration;

public interface PageConfigurationService {

	List<? extends PageConfiguration> getPageConfiguration(String pageName);

	void savePageConfiguration(String pageName, List<? extends PageConfiguration> updatedPageConfiguration);
}
