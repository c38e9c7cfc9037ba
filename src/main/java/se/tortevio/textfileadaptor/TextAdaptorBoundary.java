/*
 * Gateway to the text adaptor that delegates writes to the Controller and reads straight from the
 * static Configuration. A flag set by startThreads guards updateConfiguration and
 * createConfiguration: before it is set, they log an error and return a message or null instead of
 * reaching the controller. Reads, deleteConfiguration and initialize do not check the flag, and
 * initialize does not set it.
 */
package se.tortevio.textfileadaptor;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class acts as gateway to the subsystem
 */
@Service("TextAdaptorBoundary")
public class TextAdaptorBoundary implements TextAdaptorSubsystemInternal {

	private static final Logger log = LogManager
			.getLogger(TextAdaptorBoundary.class);

	/**
	 * Only startThreads sets this to true; nothing resets it.
	 */
	private boolean isInitialized;
	private Controller controller;

	@Autowired
	public TextAdaptorBoundary(Controller controller) {
		this.controller = controller;
	}
	
	
	public boolean startThreads() {
		
		controller.startThreads();
		isInitialized = true;
		return true;		
	}

		
	public String updateConfiguration(ConfigData configData) {
		
		if (!isInitialized) {
			String msg = "E52044 : Illegal call to the TextAdaptor API: The text adaptor has not been initialized yet.";
			log.error(msg);
			// Refusal is reported as the returned text rather than an exception, and the logged
			// message carries the error code.
			return "Cannot update configuration as TextAdaptor is not initialized yet.";
		}
		
		return controller.updateConfiguration(configData);
		
	}

	
	public ConfigData getConfiguration(int tabId) {
		return Configuration.getConfigData(tabId);
	}

	
	public Integer createConfiguration() {
		
		if (!isInitialized) {
			String msg = "E52092 : Illegal call to the TextAdaptor API: The text adaptor has not been initialized yet.";
			log.error(msg);
			// Null is the caller's only sign that creation was refused.
			return null;
		}
		
		return controller.createConfiguration();
		
	}
	
	
	public void deleteConfiguration(int tabId) {
		controller.deleteConfiguration(tabId);
	}

	
	public Map<Integer, String> getAllTextAdapters() {
		return Configuration.getAllTextAdapters();
	}

	
	public void initialize() {
		controller.initialize();
	}



}
