package se.tortevio.textfileadaptor;

import java.io.File;

/**
 * Picks the next file to process from a scan folder.
 */
interface IFilePicker {

	/**
	 * @param scanFolderPath the folder to scan
	 * @param fileNameRegex the regex that the whole file name must match
	 * @return the next file to process, or null when there is none
	 */
	File getNextDataFile(String scanFolderPath, String fileNameRegex);
}
