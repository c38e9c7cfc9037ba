/*
 * Adds reads in the web-layer UiConfiguration type, either all entries or one per
 * UiConfigurationEnum key, and an import from a stream that can fail with IOException.
 */
package se.tortevio.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.tortevio.commons.web.UiConfiguration;
import se.tortevio.commons.web.UiConfigurationEnum;

public interface UiConfigurationServiceInternal extends UiConfigurationService {

	List<UiConfiguration> getUiConfiguration();

	UiConfiguration getUiConfiguration(UiConfigurationEnum uiConfiguration);

	void importFromInputStream(InputStream is) throws IOException;
}
