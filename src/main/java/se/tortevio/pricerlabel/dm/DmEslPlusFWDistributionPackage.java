/*
 * Finds the newest DM firmware hex file in the HexFiles folder under the working directory and
 * keeps its parsed records in one lazily created instance. The first getInstance call lists the
 * files whose names match the filter pattern and sorts them by the version number cut out of each
 * name. It then parses the last file with HexFileParser and stores that version in a static field.
 * If no file matches, a warning is logged and getInstance returns null, so each later call scans
 * the folder again.
 */
package se.tortevio.pricerlabel.dm;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.infrastructure.basestationframecommunication.HexFileRecord;

/**
 * Singleton class that holds the latest Firmware package specifically for DM
 * 
 *
 */
@SuppressWarnings("PMD.TooManyMethods")
public class DmEslPlusFWDistributionPackage {
	private static final Logger log = LogManager.getLogger(DmEslPlusFWDistributionPackage.class);

	/**
	 * If the user.dir system property is unset, the folder is resolved relative to ".".
	 */
	private static final String path = System.getProperty("user.dir", ".") + File.separator + "HexFiles";
	private static final FWImageFileFilter FILTER = new FWImageFileFilter();
	private static final FWImageFileComparator SORTER = new FWImageFileComparator();

	private final File latestFwFile;
	private final ArrayList<HexFileRecord> hexFileRecords;
	/**
	 * Static rather than per instance: it is written only after a successful scan, and
	 * getLatestFwVersion reads it from here.
	 */
	private static int latestFwVersion;

	private static DmEslPlusFWDistributionPackage singleInstance = null;

    /**
     * Constructor
	 * 
	 * @param f file instance of the latest firmware version file
     */
	private DmEslPlusFWDistributionPackage(File f) {
		latestFwFile = f;

		HexFileParser hexFileParser = new HexFileParser(latestFwFile.getAbsolutePath());
		hexFileRecords = hexFileParser.getHexFileRecordList();
	}
	
	public static DmEslPlusFWDistributionPackage getInstance() {
		if(singleInstance == null) {
			synchronized(DmEslPlusFWDistributionPackage.class){
				if(singleInstance == null) {
					// Assigns singleInstance only when a matching file exists, so a failed scan
					// leaves the field null for the next caller to retry.
					getLatestDistributionPack();
				}
			}
		}
		return singleInstance;
	}

	private static void getLatestDistributionPack() {
		File hexFile = searchDistributionPackage();

		if (hexFile != null) {
			singleInstance = new DmEslPlusFWDistributionPackage(hexFile);
			// The version is taken again from the same file name the sorter used, so it always
			// agrees with the chosen file.
			latestFwVersion = FILTER.getSoftwareVersion(hexFile);
		} else {
			log.warn("W44069 : No compatible firmware files found, expected firmware file format: 1601-50246_apponly_(v|V)[0-9].*.(H|h)(E|e)(X|x)");
		}
	}

	private static final class FWImageFileFilter implements FileFilter {
        /**
         * The whole name must match: a v or V, one or more digits, a dot, then anything ending in
         * hex in any letter case.
         */
        public static final Pattern PATTERN = 
			Pattern.compile("1601-50246_apponly_(v|V)[0-9]+\\..*(H|h)(E|e)(X|x)");

	    @Override
		public boolean accept(File pathname) {
			String fileName = pathname.getName();
	        return PATTERN.matcher(fileName).matches();
		}

		public int getSoftwareVersion(File file) {
			String fileName = file.getName();
			fileName = fileName.toLowerCase();
			// Takes the text between the first "_v" and the first dot, after lowercasing. Example:
			// "1601-50246_apponly_V12.hex" becomes "..._v12.hex", giving "12" and so 12.
			String version = fileName.substring(fileName.indexOf("_v") + "_v".length(), fileName.indexOf("."));
			return Integer.parseInt(version);
		}
	}

	private static final class FWImageFileComparator implements Comparator<File>{

		@Override
		public int compare(File file1, File file2) {
			int version1 = FILTER.getSoftwareVersion(file1);
			int version2 = FILTER.getSoftwareVersion(file2);
			
			// Negative, zero or positive by version, so Arrays.sort puts the highest version last.
			return version1-version2;
		}
	}

	private static File searchDistributionPackage() {
		File file = null;
		File root = new File(path);

		// listFiles returns null when the directory does not exist
		File[] files = root.listFiles(FILTER);
		// An empty array means the folder exists but no name matched; both cases return null.
		if(files != null && files.length > 0){
			Arrays.sort(files, SORTER);
			// Pick latest
			file = files[files.length - 1];
		}

		return file;   
	}

	public File getLatestFwFile() {
		return latestFwFile;
	}

	public int getLatestFwVersion() {
		return latestFwVersion;
	}

	public ArrayList<HexFileRecord> getHexFileRecords() {
		return hexFileRecords;
	}
}
