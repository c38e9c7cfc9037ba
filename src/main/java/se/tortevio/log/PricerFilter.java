/*
 * Log4j2 filter plugin that passes only events whose log code, the first word of the formatted
 * message, is listed in a properties file under config in the working directory. Keys are matched
 * exactly or, when they end in "*", as prefixes. The file is read on the first event that has a
 * code and is kept in memory afterwards.
 */
package se.tortevio.log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Plug in Filter for log4j2
 */

@Plugin(name="PricerFilter", category="Core", elementType="filter", printObject=true)
public class PricerFilter extends AbstractPricerFilter{

	private final String fileName;//log code file name to work with
	private Properties properties = null;//log codes loaded from the file
	
	private PricerFilter(Level level, Filter.Result onMatch, Filter.Result onMismatch, String fileName){
		super(onMatch, onMismatch);
		this.level=level;
		this.fileName = fileName;
	}
	
	@Override
	public Result filter(LogEvent event) {
		
		// DENY is the result on every path unless a listed code turns it into NEUTRAL; onMatch and
		// onMismatch are never used.
		Result result = Result.DENY;
		
		String logMessage = event.getMessage().getFormattedMessage();
		//if log message is empty or has no space return DENY
		if(logMessage.isEmpty() || !logMessage.contains(" "))
		{
			return result;
		}
		//extract the log code
		logMessage = logMessage.trim().substring(0, logMessage.indexOf(" "));
		// A failed load leaves properties null, so the next event tries to read the file again.
		if(properties == null){
			//load file contents in memory
			properties = loadlogCodeFile();
		} 
		if(properties != null && (properties.containsKey(logMessage) || (wildCardSearch(properties,logMessage)==true))){
			result = Result.NEUTRAL;
		} 
			
			return result;
		
	}
	
	@PluginFactory
	public static PricerFilter createFilter(@PluginAttribute(value="level", defaultString="ERROR") Level level,
	@PluginAttribute(value="onMatch", defaultString="NEUTRAL") Result onMatch, 
	@PluginAttribute(value="onMismatch", defaultString="DENY") Result onMismatch, 
	@PluginAttribute(value="fileName", defaultString="") String fileName){
		return new PricerFilter(level, onMatch, onMismatch, fileName);
	}
	
	private Properties loadlogCodeFile(){
		Properties properties = null;
		
		try {
			String currentDir = System.getProperty("user.dir", ".");
			
			properties = new Properties();
			// separatorsToSystem converts the backslash path to the platform separator, giving
			// user.dir/config/fileName.
			properties.load(new FileInputStream(FilenameUtils.separatorsToSystem(currentDir + "\\config\\" + fileName)));

		} 
		catch(IOException ex){
			System.err.println("Unable to load log properties, IO: " + ex.getMessage());
			properties = null;
		} 
		return properties;
	}
	/**
	 * Only keys ending in "*" count here: "E36*" matches "E36324" but "E36" does not. Exact keys
	 * are checked separately by containsKey.
	 */
	private boolean wildCardSearch(Properties prop,String logMessage) {
	    Enumeration<Object> errorKeys = prop.keys();
	    while (errorKeys.hasMoreElements()) {
	        String key = (String) errorKeys.nextElement();
	        if (key.endsWith("*") == false) {
	            continue;
	        }
	        // remove the "*" sign
	        key = key.substring(0, key.length() - 1);
	        if (logMessage != null && logMessage.startsWith(key)) {
	            return true;
	        }
	    }
	    return false;
	}
}
