/*
 * Stores text adapter configurations: listing all of them, importing from a stream, deleting by
 * id, saving a new ConfigData and returning its id, and updating an existing one.
 */
package se.tortevio.textfileadaptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.tortevio.jpa.entity.TextAdapterConfiguration;

public interface TextAdapterConfigService {

	List<TextAdapterConfiguration> getAllConfigurations();

	void importFromInputStream(InputStream is) throws IOException;

	void deleteConfiguration(long tabId);

	Long saveConfiguration(ConfigData configData);

	void updateConfiguration(ConfigData configData);
}
