/*
 * Reads version data from jar manifests. getServerVersion searches every manifest the class loader
 * can see for the server module's and turns four of its attributes into a ServerVersion;
 * readManifest reads the manifest of a given zip. Both methods are static, and the class holds no
 * state.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads versions from jar manifests. The server version comes from the manifest of the server's
 * own module (Implementation-Title "esl-r3server"): Implementation-Version, Revision,
 * Implementation-Title and Build-Number.
 */
public final class VersionParser {

	private static final Logger log = LogManager.getLogger(VersionParser.class);

	private static final String SERVER_MODULE = "esl-r3server";
	private static final String UNKNOWN = "unknown";

	private VersionParser() {
	}

	/**
	 * The server version; each value missing from the manifest, or the manifest itself, reads as
	 * "unknown".
	 */
	public static ServerVersion getServerVersion() {
		// Starts empty, so when no manifest matches or reading fails, every value falls back to
		// unknown.
		Attributes attributes = new Attributes();
		try {
			Enumeration<URL> manifests = VersionParser.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
			while (manifests.hasMoreElements()) {
				try (InputStream is = manifests.nextElement().openStream()) {
					Attributes main = new Manifest(is).getMainAttributes();
					if (SERVER_MODULE.equals(main.getValue(Attributes.Name.IMPLEMENTATION_TITLE))) {
						attributes = main;
						// The first matching manifest on the class path wins.
						break;
					}
				}
			}
		} catch (IOException e) {
			// A read error on any manifest ends the scan; because a match breaks out first,
			// attributes is still empty here and all four values read unknown.
			log.error("L00004 : Unable to read the server manifest: " + e.getMessage(), e);
		}
		return new ServerVersion(value(attributes, Attributes.Name.IMPLEMENTATION_VERSION.toString()),
				value(attributes, "Revision"), value(attributes, Attributes.Name.IMPLEMENTATION_TITLE.toString()),
				value(attributes, "Build-Number"));
	}

	private static String value(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		return value == null ? UNKNOWN : value;
	}

	/**
	 * The manifest of a zip file, such as a prc; an empty manifest when it has none.
	 */
	public static Manifest readManifest(ZipFile zip) throws IOException {
		ZipEntry entry = zip.getEntry(JarFile.MANIFEST_NAME);
		if (entry == null) {
			// With no manifest entry, the result has empty main attributes, so lookups on it
			// return null.
			return new Manifest();
		}
		try (InputStream is = zip.getInputStream(entry)) {
			return new Manifest(is);
		}
	}
}
