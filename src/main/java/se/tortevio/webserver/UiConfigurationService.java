/*
 * Takes web-layer UiConfiguration entries to save, but returns JPA entities from getAllFromDb,
 * plus item-id filters, zero-padding rules and a leading-zero truncation flag.
 */
package se.tortevio.webserver;

import java.util.List;
import java.util.Map;

import se.tortevio.commons.web.UiConfiguration;

public interface UiConfigurationService {

	void saveUiConfiguration(List<? extends UiConfiguration> updatedUiConfiguration);

	List<se.tortevio.jpa.entity.UiConfiguration> getAllFromDb();

	Map<String, String> getItemIdFilters();

	Map<String, String> getPadWithLeadingZerosRules();

	boolean isTruncateLeadingZeros();
}
