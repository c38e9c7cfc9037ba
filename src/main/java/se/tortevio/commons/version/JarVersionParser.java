/*
 * Finds the class-path jars whose manifest Implementation-Title begins with "esl-" and answers
 * version questions from them. getVersions reads every manifest again on each call and caches
 * nothing. getVersion, isLabVersion and getUrlEncodedR3ServerVersion therefore each do a full
 * scan. The server module is always placed first in the list.
 */
package se.tortevio.commons.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.general.VersionEntry;

/**
 * Reads the module versions from the manifests of the server's jars on the class path. A module
 * is a jar whose Implementation-Title starts with "esl-"; the server's own module comes first.
 */
public final class JarVersionParser {

	private static final Logger log = LogManager.getLogger(JarVersionParser.class);

	private static final String SERVER_MODULE = "esl-r3server";

	private JarVersionParser() {
	}

	public static List<VersionEntry> getVersions() {
		List<VersionEntry> versions = new ArrayList<>();
		try {
			// getResources returns one MANIFEST.MF for each jar or directory that this class's
			// loader can see.
			Enumeration<URL> manifests = JarVersionParser.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (manifests.hasMoreElements()) {
				// Try-with-resources closes each stream even when parsing fails. An IOException
				// still leaves the loop through the outer catch, so manifests after the failing
				// one are never read.
				try (InputStream is = manifests.nextElement().openStream()) {
					Attributes attributes = new Manifest(is).getMainAttributes();
					String module = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
					if (module == null || !module.startsWith("esl-")) {
						continue;
					}
					VersionEntry entry = new VersionEntry();
					entry.setModule(module);
					entry.setVersion(attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
					// Inserting at index 0 puts the server module first whatever the class-path
					// order. For example, esl-a, esl-r3server, esl-b gives [esl-r3server, esl-a,
					// esl-b].
					if (SERVER_MODULE.equals(module)) {
						versions.add(0, entry);
					} else {
						versions.add(entry);
					}
				}
			}
		} catch (IOException e) {
			// The error is only logged, and callers get the entries gathered before it, which may
			// be an empty list.
			log.error("L00022 : Unable to read the jar manifests: " + e.getMessage(), e);
		}
		return versions;
	}

	/**
	 * The version of the named module, null when no such module is on the class path.
	 */
	public static String getVersion(String module) {
		for (VersionEntry entry : getVersions()) {
			// Calling equals on the argument means a null module throws NullPointerException. When
			// two entries share a title, the first in list order wins.
			if (module.equals(entry.getModule())) {
				return entry.getVersion();
			}
		}
		return null;
	}

	/**
	 * A server that was not built as a release: its version is unknown or a snapshot.
	 */
	public static boolean isLabVersion() {
		String version = getVersion(SERVER_MODULE);
		// contains matches anywhere and is case-sensitive, so "2.1-SNAPSHOT" counts as lab but
		// "2.1-snapshot" does not.
		return version == null || version.contains("SNAPSHOT");
	}

	public static String getUrlEncodedR3ServerVersion() {
		try {
			// String.valueOf turns a missing version into the text "null", which is then encoded,
			// so this method never returns null.
			return URLEncoder.encode(String.valueOf(getVersion(SERVER_MODULE)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
