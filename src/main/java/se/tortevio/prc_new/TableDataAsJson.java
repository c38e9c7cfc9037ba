/*
 * Serializes the object given by a supplier to JSON with Jackson and writes the bytes to a file.
 * It creates the parent folders and an empty file first when the file does not exist. Both I/O and
 * serialization failures are logged under the table name and not thrown.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableDataAsJson {
	private static final Logger log = LogManager.getLogger(TableDataAsJson.class);
	public static void exportToFile(File file, Supplier<Object> supplier, String tableName) {
		try {
			if (!(file.exists() || file.isDirectory())) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			byte[] data = serialize(supplier, tableName);
			// serialize has already logged the failure when it returns null
			if (data != null) {
				// Files.write with no options truncates an existing file, so earlier content is
				// replaced.
				Files.write(file.toPath(), data);
			}
		} catch (IOException e) {
			log.error("L44987 : An error occurred while exporting data from the " + tableName + " table", e);
		}
	}
	private static byte[] serialize(Supplier<Object> supplier, String tableName) {
		try {
			// supplier.get() is called here, so the data is fetched only at export time, and a new
			// ObjectMapper is built on each call.
			return (new ObjectMapper()).writeValueAsBytes(supplier.get());
		} catch (IOException e) {
			log.error("L44986 : An error occurred while exporting data from the " + tableName + " table", e);
		}
		return null;
	}
	
}
