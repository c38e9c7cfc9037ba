/*
 * Each call reads the current text adaptor configuration, turns its wildcard file name pattern
 * into a regex and, for FTP scanning, first downloads the matching files into the scan folder. It
 * then asks a picker for the next file in that folder. Pickers are kept per folder across calls,
 * so one FileScanner instance must be reused between scans for a flag file picker to keep its
 * progress.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The scan step of the text adaptor: for the current configuration, fetches the files from the
 * FTP server when it is scanned that way, then picks the next file from the scan folder with the
 * picker of its input file type.
 */
class FileScanner {
	private static final Logger log = LogManager.getLogger(FileScanner.class);

	/**
	 * One picker per scan folder, since a flag file picker remembers the flag file it works on.
	 */
	private final Map<String, IFilePicker> pickers = new HashMap<>();

	/**
	 * @return the next file of the current configuration, or null when there is none
	 */
	File scanForFile() {
		// The configuration is read again on every call, so a changed configuration takes effect
		// on the next scan; with no configuration there is nothing to scan.
		ConfigData configData = Configuration.getCurrentConfigData();
		if (configData == null) {
			return null;
		}
		String scanFolderPath = configData.getScanFolderPath();
		String fileNameRegex = convertPatternToRegexp(configData.getFileNamePattern());
		boolean flagFile = configData.getFileType() == Configuration.FLAGFILE;

		// The download runs before picking, so files fetched now can be returned by this same
		// call. Its result is only logged, so a failed download still falls through to whatever is
		// already in the local folder.
		if (configData.getScanMethod() == Configuration.SCANMETHODFTPSERVER) {
			boolean downloaded = new FtpFileDownloader().downloadFiles(scanFolderPath, fileNameRegex,
					configData.getFtpDirectory(), configData.getFtpUsername(), configData.getFtpPassword(), flagFile);
			log.debug("D00024 : FTP scan of " + configData.getFtpDirectory() + " downloaded files: " + downloaded);
		}

		IFilePicker picker = pickers.get(scanFolderPath);
		// A cached picker is reused only while its kind still matches the configured type. If a
		// folder switches, for example from flag file to data file, a new picker replaces the old
		// one and what the old picker held is dropped.
		if (picker == null || (picker instanceof FlagFilePicker) != flagFile) {
			picker = flagFile ? new FlagFilePicker() : new DataFilePicker();
			pickers.put(scanFolderPath, picker);
		}
		return picker.getNextDataFile(scanFolderPath, fileNameRegex);
	}

	/**
	 * Turns a file name pattern with the wildcards * (any characters) and ? (one character)
	 * into a regex. Example: "items_*.txt" gives "\Qitems_\E.*\Q.txt\E".
	 */
	static String convertPatternToRegexp(String pattern) {
		// Quotes each run of ordinary characters as a whole, so dots and other regex characters in
		// names match literally. For example, "a?b" gives "\Qa\E.\Qb\E". An empty pattern gives an
		// empty regex, which matches only an empty file name. A null pattern throws
		// NullPointerException at toCharArray.
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*' || c == '?') {
				// Flushes the pending literal before adding the wildcard, so text before and after
				// it stays in order; for example, "*x*" gives ".*\Qx\E.*".
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		// Flushes the literal left after the last wildcard; without this, "items_*.txt" would lose
		// its ".txt" ending.
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}
}
