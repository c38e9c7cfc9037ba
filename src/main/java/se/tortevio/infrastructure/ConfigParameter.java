/*
 * Reads tuning values from PhysicalConfig.properties under config/advanced in the working
 * directory and serves them through one lazily created shared instance. The file is read once,
 * when getSingleton first builds the instance, and each getter then parses its key on every call,
 * with a built-in default. A missing or unreadable file is only logged, which leaves an empty
 * property set so that every getter falls back to its default.
 */
package se.tortevio.infrastructure;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
	ConfigParameter class maintained as Singleton to read the configuration and physical 
	information from Physical configuration. PhysicalConfig.properties file under config/advanced 
*/

//class to get Configuration for the application
public class ConfigParameter {
	private final static Logger log = LogManager.getLogger(ConfigParameter.class);
	private Properties configProperties;
	private long lRequestTimeout = 5000;
	private int nMaxBufferSize = 5;
	private boolean frameLogEnabled = false;
	private long connectionRecreationTime = 10000;

	private ConfigParameter() {
		//get the current directory
		String szUserDir = System.getProperty("user.dir", ".");
		try {
			// The Properties object is created before the file is opened, so configProperties is
			// non-null even when the open or the load fails.
			configProperties = new Properties();
			try (FileInputStream fileInputStream = new FileInputStream(FilenameUtils.separatorsToSystem(szUserDir + "\\config\\advanced\\PhysicalConfig.properties"))) {
				configProperties.load(fileInputStream);
			}
		} catch (FileNotFoundException e) {
			log.error("E80127 : FileNotFoundException in ConfigParamter for PhysicalConfig.properties " + e.getMessage(), e);
		} catch (IOException io) {
			log.error("E80125 : IOException in ConfigParamter for PhysicalConfig.properties " + io.getMessage(), io);
		}
	}

	private static volatile ConfigParameter theSingelton = null;

	public static ConfigParameter getSingleton() {
		// The volatile field lets callers skip the lock once the instance exists, and the second
		// check inside the lock stops two threads from both constructing it.
		if (theSingelton == null) {
			synchronized (ConfigParameter.class) {
				if (theSingelton == null) {
					theSingelton = new ConfigParameter();
				}
			}
		}
		return theSingelton;
	}

	protected long getRequestTimeout() {
		try {
			// A non-numeric value such as abc is logged, and the last timeout that parsed
			// successfully is returned, which is 5000 if none has.
			lRequestTimeout = Long.parseLong(configProperties.getProperty("REQUEST_TIMEOUT", "5000"));
		} catch (Exception e) {
			log.error("E80123 : Exception Occured while getting Request for Timeout " + e.getMessage(), e);
		}
		return lRequestTimeout;
	}

	protected int getMaxBufferSize() {
		try {
			return Integer.parseInt(configProperties.getProperty("MAX_BUFFER_SIZE", "5"));
		} catch (NumberFormatException e) {
			log.error("E80122 : Exception Occured while getting Max Buffer size " + e.getMessage(), e);
		}
		// The parsed size is never stored, so a malformed value always falls back to 5.
		return nMaxBufferSize;
	}

	public boolean isFrameLoggerEnabled() {
		try {
			// Only ON, in any letter case, enables the frame logger, and any other value or an
			// absent key gives false.
			return configProperties.getProperty("FRAME_LOGGER", "OFF").equalsIgnoreCase("ON");
		} catch (Exception e) {
			log.error("E80121 : Exception Occured while getting Frame Logger status " + e.getMessage(), e);
		}
		return frameLogEnabled;
	}

	public long getRecreationTime() {
		try {
			connectionRecreationTime = Long.parseLong(configProperties.getProperty("CONNECTION_RECREATION_TIME", "10000"));
		} catch (Exception e) {
			log.error("E80120 : " + e.getMessage() + " for CONNECTION_RECREATION_TIME");
		}
		return connectionRecreationTime;
	}

}
