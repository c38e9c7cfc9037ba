/*
 * Fixed groups of web UI settings; renaming a constant makes valueOf fail on stored rows.
 */
package se.tortevio.commons.web;

/**
 * The group a web UI setting belongs to. The name is stored in webuiconfig.CATEGORY and read
 * back with valueOf.
 */
public enum ConfigurationCategory {
	SESSION,
	SEARCH,
	LINK,
	PRINT,
	OTHER;

	public String getName() {
		return name();
	}
}
