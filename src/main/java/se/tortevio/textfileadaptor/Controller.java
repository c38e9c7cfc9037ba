package se.tortevio.textfileadaptor;

import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.statistics.StatisticsServiceInternal;

@Component("TextAdapterController")
class Controller implements Runnable {
	private static final Logger log = LogManager.getLogger(Controller.class);
	private final FileScanner fileScanner = new FileScanner();
	private final ProcessedFileHistory processedFileHistory = new ProcessedFileHistory();

	private DataFileParser dataFileParser;
	private StatisticsServiceInternal statisticsService;

	@Autowired
	private ConfigurationValidator configurationValidator;

	@Autowired
	private TextAdapterConfigService textAdapterConfigService;

	@Autowired
	private ItemPropertyServiceInternal itemPropertyService;

	@Autowired
	public Controller(DataFileParser dataFileParser, StatisticsServiceInternal statisticsService) {
		this.dataFileParser = dataFileParser;
		this.statisticsService = statisticsService;
	}

	/**
	 * Loads all configurations from the database.
	 */
	void initialize() {

		// Collectors.toMap throws IllegalStateException on a duplicate id, and checkedCast throws
		// if an id does not fit in an int. Either one aborts loading.
		Map<Integer, ConfigData> configDataMap = textAdapterConfigService.getAllConfigurations().stream().collect(Collectors.toMap(c -> Ints.checkedCast(c.getId()), c -> c.asConfigData(itemPropertyService)));

		String settings = configDataMap.toString();
		// Newlines are removed so the whole configuration is logged as one line.
		settings = settings.replaceAll("\n", "");
		log.info("I52035 : Text adaptor configuration read from the database is:" + settings);

		// The in-memory map is replaced only after the whole load succeeded.
		Configuration.setConfigDataMap(configDataMap);
	}

	/**
	 * Configurations are polled round-robin. The loop moves to the next one only after an empty
	 * scan, so a configuration that keeps finding files is scanned again after one second.
	 */
	public void run() {
		// initially simulate that the previous scan did find a file
		boolean changeConfig = true;
		while (true) {
			try {
				File dataFile = null;
				while (dataFile == null) {

					// only change to the next configuration if last scan did not find
					// anything
					if (changeConfig) {
						Configuration.setCurrentConfigDataToNext();
						// With no configuration available the loop waits and retries without
						// scanning.
						if (Configuration.getCurrentConfigData() == null) {
							sleep(1000);
							continue;
						}
					} else {
						sleep(1000);
					}

					// delete old files in the processed file history
					processedFileHistory.deleteOldFiles();

					// scan the input folder for a file
					dataFile = fileScanner.scanForFile();
					// update the change config flag
					changeConfig = dataFile == null;
				}

				boolean success = false;

				// A RuntimeException here still lets the file move to history as failed, so it is
				// not picked up again. The post-process step is skipped in that case.
				try {
					launchPreProcessExecutable(dataFile);
					// parse the file
					success = dataFileParser.startParsing(dataFile);
					launchPostProcessExecutable(dataFile);
				} catch (RuntimeException e) {
					log.error("E70143 : Error in Controller thread.", e);
					success = false;
				}
				// move the file to the processed file history folder
				processedFileHistory.moveFileToHistory(dataFile, success);
				// commit all the item property changes for the statistics service
				if (success) {
					// Tracked item changes are committed only after a fully successful parse.
					statisticsService.saveTrackedItemChanges();
				}
			} catch (RuntimeException e) {
				// Catching here keeps the thread alive after any runtime error.
				log.error("E52060 : Error in Controller thread.", e);
			}
		}
	}

	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			log.info("I52076 : Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Execute the pre-processing executable.
	 *
	 * @param dataFile name of the data file
	 */
	private void launchPreProcessExecutable(File dataFile) {
		// The executable is passed as a separate array element, so it is not split on spaces. The
		// command string is only for the log. Failures are logged and never stop parsing.
		String executable = Configuration.getCurrentConfigData().getPreProcessExecutable();
		if (executable != null && executable.length() > 0) {
			String command = executable + " " + dataFile.getAbsolutePath();
			log.info("I52040 : Launching the pre-process command: " + command);

			try {
				Process process = Runtime.getRuntime().exec(new String[]{executable, dataFile.getAbsolutePath()});
				Util.flushProcessStream(process);
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					log.error("E52057 : Error in waiting for pre-processing");
				}
			} catch (IOException e) {
				log.error("E52061 : Error in executing pre-processing script, error: " + e.getMessage());
			}
		}
	}

	/**
	 * Execute the post-processing executable.
	 *
	 * @param dataFile name of the data file
	 */
	private void launchPostProcessExecutable(File dataFile) {
		String executable = Configuration.getCurrentConfigData().getPostProcessExecutable();
		if (executable != null && executable.length() > 0) {
			String command = executable + " " + dataFile.getAbsolutePath();
			log.info("I52084 : Launching the post-process command: " + command);

			try {
				Process process = Runtime.getRuntime().exec(new String[]{executable, dataFile.getAbsolutePath()});
				Util.flushProcessStream(process);
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					log.error("E52085 : Error in waiting for post-processing");
				}
			} catch (IOException e) {
				log.error("E52086 : Error in executing post-processing script, error: " + e.getMessage());
			}
		}
	}

	/**
	 * Validates and stores an updated configuration.
	 *
	 * @param configData the new configuration
	 * @return String: null if successful, an error message otherwise.
	 */
	public String updateConfiguration(ConfigData configData) {
		try {
			configurationValidator.validate(configData);
		} catch (InvalidConfigurationException e) {
			log.error("E52011 : Invalid Configuration ", e);
			return "Invalid Configuration : " + e.getMessage();
		}
		// commit to the database.
		textAdapterConfigService.updateConfiguration(configData);

		Configuration.saveConfigData(configData);
		return null;
	}

	/**
	 * Creates a new configuration
	 *
	 * @return the tab id of the newly created configuration
	 */
	public Integer createConfiguration() {
		ConfigData configData = new ConfigData(itemPropertyService);
		Long id = textAdapterConfigService.saveConfiguration(configData);
		// The database id becomes the tab id; checkedCast throws if it exceeds the int range.
		configData.setTabId(Ints.checkedCast(id));
		Configuration.saveConfigData(configData);
		return configData.getTabId();
	}

	/**
	 * Deletes a configuration
	 */
	public void deleteConfiguration(int tabId) {
		textAdapterConfigService.deleteConfiguration(tabId);
		Configuration.removeConfigData(tabId);
	}

	public void startThreads() {
		// Each call starts another thread running the same endless loop.
		Thread textAdaptorThread = new Thread(this, "TextAdaptorContr");
		textAdaptorThread.setPriority(Thread.MIN_PRIORITY + 1);
		textAdaptorThread.start();
	}
}
