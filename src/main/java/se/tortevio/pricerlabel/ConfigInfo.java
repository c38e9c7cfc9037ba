package se.tortevio.pricerlabel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Advanced settings are read once, at construction. Only KEYCODE_SWITCH is read live from the
 * system parameters.
 */
@Service("ConfigInfo")
public class ConfigInfo {

	private static final Logger log = LogManager.getLogger(ConfigInfo.class);

	private final SystemParameterInternal systemParameter;

	/**
	 * The overlap time, read from OVERLAP_TIME in the advanced configuration.
	 */
	private int OVERLAP_TIME = 5;

	/**
	 * The number of PLResponse processor threads
	 */
	private int numPLResponseWorkers;

	private int maxMcmiframePayload = 65536;

	/**
	 * Constructs a new instance of ConfigInfo. Reads the advanced
	 * configuration file into a Properties instance and loads the values.
	 */
	@Autowired
	public ConfigInfo(SystemParameterInternal systemParameter) {

		this.systemParameter = systemParameter;

		String userDir = System.getProperty("user.dir");
		Properties properties = new Properties();

		try {
			// The path is relative to the working directory, and the backslashes are turned into
			// the platform separator, giving config/advanced/PLAdvancedConfig.prop.
			properties.load(new FileInputStream(FilenameUtils.separatorsToSystem(userDir + "\\config\\advanced\\PLAdvancedConfig.prop")));
		} catch (FileNotFoundException e) {
			log.error("E42012 : PLAdvancedConfig.prop file not found!" + e.getMessage());

		} catch (IOException e) {
			log.error("E42013 : Error accessing PLAdvancedConfig.prop file " + e.getMessage());

		}
		// Overlap Time
		try {
			// A missing or non-numeric value makes parseInt throw, so OVERLAP_TIME keeps 5.
			OVERLAP_TIME = Integer.parseInt(properties.getProperty("OVERLAP_TIME"));
		} catch (Exception e2) {
			log.error("E42016 : Error in loading OVERLAP_TIME " + e2);
		}

		try {
			// If this fails, the worker count stays 0.
			numPLResponseWorkers = Integer.parseInt(properties.getProperty("NUM_PL_RESPONSE_PROCESSOR_THREADS"));
		} catch (Exception e) {
			log.error("E42020 : Error in loading NUM_PL_RESPONSE_PROCESSOR_THREADS " + e);
		}

		// An absent key reads as 6217, and larger values are cut down, so 8000 gives 6217 and 4000
		// stays 4000. Only a non-numeric value keeps 65536.
		try {
			// Capped at 6217
			maxMcmiframePayload = Math.min(
					Integer.parseInt(properties.getProperty("MAX_MCMIFRAME_PAYLOAD", "6217")), 6217);
		} catch (Exception e) {
			log.error("E42022 : Error in loading SPLIT_FRAME_LENGTH " + e);
		}
	}

	/**
	 * Is key code switch on or off?
	 *
	 * @return true if KEYCODE_SWITCH has a value of "on", false in any other
	 *         case
	 */
	public boolean isKeyCodeSwitch() {
		// Read on every call, so a change applies without a restart. An unset value counts as off.
		return "on".equalsIgnoreCase(systemParameter.getString(SystemParameters.KEYCODE_SWITCH));
	}

	/**
	 * @return the OVERLAP_TIME
	 */
	public int getOVERLAP_TIME() {
		return OVERLAP_TIME;
	}

	/**
	 * @return the number of PL Response Processors
	 */

	public int getNumberResponseWorkers() {
		return numPLResponseWorkers;
	}

	public int getMaxMcmiframePayload() {
		return maxMcmiframePayload;
	}

}
