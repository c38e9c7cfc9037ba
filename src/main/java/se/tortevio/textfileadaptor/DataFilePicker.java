package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the next data file to process from a local folder.
 *
 */
class DataFilePicker implements IFilePicker {
	private static final Logger log = LogManager.getLogger(DataFilePicker.class);

	public DataFilePicker() {
	}

	/**
	 * Scans the input folder for the earliest created data file
	 *
	 * @param scanFolderPath the path of folder that needs to be scanned
	 * @param fileNameRegex  the pattern that the file should match
	 * @return a data file of type File
	 */
	public File getNextDataFile(String scanFolderPath, String fileNameRegex) {
		// listFiles returns null when the path is not a readable directory; both null and empty
		// give null.
		File[] files = new File(scanFolderPath).listFiles(new DataFileNameFilter(fileNameRegex));
		if (files == null || files.length == 0) {
			return null;
		}
		// get the earliest created file
		File file = getEarliestCreatedFile(files);
		// wait for copy to complete before returning the file
		waitForCopyCompletion(file);
		return file;
	}

	/**
	 * Polls the file continuously until copy is complete
	 *
	 * @param file the file whose progress has to be checked
	 * @pre file != null
	 */
	private void waitForCopyCompletion(File file) {
		// Returns after 5 consecutive unchanged size readings taken 2 seconds apart, so at least
		// 10 seconds. The first reading is compared with 0, so an empty file qualifies soonest. A
		// file that keeps growing blocks forever.
		int retriesCounter = 0;
		long previousSize = 0;
		long currentSize = 0;
		while (true) {
			previousSize = currentSize;
			sleep();
			currentSize = file.length();

			if (currentSize == previousSize) {
				if (retriesCounter++ > 3) {
					return;
				}
			} else {
				retriesCounter = 0;
			}
		}
	}

	/**
	 * Sleeps 2 seconds until next polling
	 */
	private void sleep() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			log.error("E52075 : Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the earliest created file from the array of files.
	 *
	 * @param files array of files to be searched
	 */
	private File getEarliestCreatedFile(File[] files) {
		File earliestCreatedFile = files[0];
		for (int i = 1; i < files.length; i++) {
			if (files[i].lastModified() < earliestCreatedFile.lastModified()) {
				earliestCreatedFile = files[i];
			}
		}
		return earliestCreatedFile;
	}

	/**
	 * Inner class that implements the FilenameFilter interface
	 *
	 */
	private static class DataFileNameFilter implements FilenameFilter {
		private final String fileNameRegex;

		public DataFileNameFilter(String fileNameRegex) {
			this.fileNameRegex = fileNameRegex;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Pattern.matches requires the whole name to match. An invalid regex throws
			// PatternSyntaxException.
			boolean matches = Pattern.matches(fileNameRegex, name);
			if (matches) {
				log.info("I52036 : Found matching file in the scan folder: " + name);
			}
			return matches;
		}
	}

}
