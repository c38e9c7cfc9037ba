/*
 * A setting holds its values as a list of strings and returns another UiConfiguration as its
 * default.
 */
package se.tortevio.commons.web;

import java.util.List;

/**
 * A web UI setting: its category, key and values.
 */
public interface UiConfiguration {

	ConfigurationCategory getCategory();

	String getKey();

	List<String> getValue();

	UiConfiguration getDefaultValue();
}
