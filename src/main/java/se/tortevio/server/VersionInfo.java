/*
 * Carries a map of version strings, kept exactly as the caller passed it.
 */
package se.tortevio.server;

import java.io.Serializable;
import java.util.Map;

/**
 * Version strings keyed by component name, such as "MySQL" and "Java".
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> allVersions;

	public VersionInfo(Map<String, String> allVersions) {
		// The map is neither copied nor wrapped, so later changes by the caller show through
		// getAllVersions, and serializing works only if the map itself is serializable.
		this.allVersions = allVersions;
	}

	public Map<String, String> getAllVersions() {
		return allVersions;
	}
}
