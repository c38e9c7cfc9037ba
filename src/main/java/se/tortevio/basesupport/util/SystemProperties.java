/*
 * Static lookups of system properties, with fallbacks for when a property is absent.
 */
package se.tortevio.basesupport.util;

/**
 * The Java system properties the server asks about.
 */
public final class SystemProperties {

	private SystemProperties() {
	}

	/**
	 * The operating system name, such as "Linux" or "Windows 10".
	 */
	public static String getOperatingSystem() {
		// The default is used only when os.name is not set at all.
		return System.getProperty("os.name", "UNKNOWN");
	}

	/**
	 * The data model of the JVM, "32" or "64", or "UNKNOWN" when the JVM does not tell.
	 */
	public static String getArchDataModel() {
		// sun.arch.data.model is tried first. When it is absent, os.arch decides: "amd64" gives
		// "64" and "x86" gives "32".
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel == null) {
			String arch = System.getProperty("os.arch");
			if (arch == null) {
				return "UNKNOWN";
			}
			return arch.contains("64") ? "64" : "32";
		}
		return dataModel;
	}
}
