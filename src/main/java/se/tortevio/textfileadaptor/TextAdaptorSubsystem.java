/*
 * Manages text adaptor configurations by integer tab id: create, read, update and delete, plus a
 * map of all adaptors keyed by that id.
 */
package se.tortevio.textfileadaptor;

import java.util.Map;

public interface TextAdaptorSubsystem {

	String updateConfiguration(ConfigData configData);

	ConfigData getConfiguration(int tabId);

	Integer createConfiguration();

	void deleteConfiguration(int tabId);

	Map<Integer, String> getAllTextAdapters();
}
