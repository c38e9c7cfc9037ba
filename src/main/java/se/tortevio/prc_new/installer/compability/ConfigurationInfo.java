/*
 * Reads "key:value" text lines from a stream into a private map, parsing everything once inside
 * the constructor. Each non-empty line is split on its colons and stored, and empty lines are
 * skipped. Read errors are logged rather than thrown, so the map may hold only the lines read
 * before the failure.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationInfo {

	private static final Logger log =LogManager.getLogger(ConfigurationInfo.class);

	private InputStream fileInputStream;
	private HashMap<String, String> oKeyValueMap = new HashMap<String, String>();


	public ConfigurationInfo(InputStream fileInputStream) {
		this.fileInputStream = fileInputStream;
		parseConfigurationInfo();
	}


	/**
	 * Reads until readLine returns null, passing each non-empty line to parseLine. Any exception
	 * ends the loop and is only logged.
	 */
	private void parseConfigurationInfo() {

		try {
			BufferedReader oBufferedReader = new BufferedReader (new InputStreamReader(fileInputStream));
			String szLine = oBufferedReader.readLine();

			while (szLine != null) {
				if (szLine.length() == 0) {
					szLine = oBufferedReader.readLine();
					continue;
				}
				parseLine(szLine);
				szLine = oBufferedReader.readLine();
			}

		} catch (FileNotFoundException exp) {
			log.error("L45228 : File Not Found Exception in ConfigurationInfo {}", exp.getMessage());
		} catch (IOException exp) {
			log.error("L45229 : I/O Exception in ConfigurationInfo {}", exp.getMessage());
		} catch (Exception exp) {
			log.error ("L45230 : Exception in ConfigurationInfo {}", exp.getMessage());
		}
	}


	/**
	 * Only the first two colon-separated fields are kept, so "a:b:c" stores key "a" with value
	 * "b". A later line with the same key overwrites the earlier one, and lines without a colon
	 * are ignored.
	 */
	private void parseLine(String value) {
		if (value != null && value.contains(":")) {
			// Keep trailing empty values so that a key without a value still has an entry
			String[] keyValue = value.split(":", -1);
			// An empty value becomes a single space, so "Version:" is stored as key "Version" with
			// value " ".
			if (keyValue[1].isEmpty()) keyValue[1] = " ";

			// The key is trimmed only for this comparison and is stored untrimmed. For "Supported
			// products", each comma gains a following space, so "x,y" becomes "x, y".
			if (keyValue[0].trim().equals("Supported products")) {
				keyValue[1] = keyValue[1].replaceAll(",", ", ");
			}

			oKeyValueMap.put(keyValue[0],keyValue[1]);
		}
	}
}
