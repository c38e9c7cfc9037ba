/*
 * Log4j2 filter plugin that lets an event through only once per time window for each log code. The
 * code is the first space-separated word of the formatted message. The synchronized filter method
 * keeps a per-instance map from each code to the time it was last let through. Events inside the
 * window are denied, and the first event after the window ends starts a new one.
 */
package se.tortevio.log;

import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Filter for logging repetitive logs
 * Logs with same code will be sent only once for a set number of hour(s) for which we dont want a repetitive log/logs
 */

@Plugin(name="FrequencyFilter", category="Core", elementType="filter", printObject=true)
public class FrequencyFilter extends AbstractPricerFilter{
	
	/**
	 * Window length in hours; 2 gives 2*60*60*1000 = 7,200,000 ms. With the default 0, only a
	 * repeat within the same millisecond is denied.
	 */
	private final int timeDuration;
	private final HashMap<String,LogCodeProperties> errorCodesCache = new HashMap<String, LogCodeProperties>(); //code,<timeSent,repetitions
	
	private FrequencyFilter(Level level, Filter.Result onMatch, Filter.Result onMismatch, int timeDuration){
		super(onMatch, onMismatch);
		this.level = level;
		this.timeDuration = timeDuration;
	}
	
	@Override
	public synchronized Result filter(LogEvent event) {
		
		String logMessage = event.getMessage().getFormattedMessage();
        //extract the log code
        logMessage = logMessage.trim();
        // A message without a space is used whole as its code, so "E36324 : Unable" and "E36324"
        // both map to the code "E36324".
        int spaceIndex = logMessage.indexOf(" ");
        if(spaceIndex >= 0){
        	logMessage = logMessage.substring(0, spaceIndex);
        }
        
        LogCodeProperties logCodeProperty = null;
        long lastTimeSent = 0;
        
        //add the error code to the cache
        if(errorCodesCache.containsKey(logMessage)){
        	logCodeProperty = errorCodesCache.get(logMessage);
        	logCodeProperty.incrementRepetitions();
        	lastTimeSent = logCodeProperty.getLastTimeSent();
        	
        	// The window is counted from the last time the code was let through, not the last time
        	// it was seen, so steady repeats do not extend it.
        	if((System.currentTimeMillis() - lastTimeSent) > (timeDuration * 60 * 60 * 1000)){
        		//reset repetitions
        		errorCodesCache.put(logMessage, new LogCodeProperties(System.currentTimeMillis(), 0));
        		// The fresh entry put just above restarts the window and zeroes the repetition
        		// count. NEUTRAL hands the event on to the next filter rather than forcing
        		// acceptance.
        		return Result.NEUTRAL;
        	}
        	else{
        		return Result.DENY;
        	}
        }
        else{
        	
        	errorCodesCache.put(logMessage, new LogCodeProperties(System.currentTimeMillis(), 0));
			return Result.NEUTRAL;
        }	
	}
	
	@PluginFactory
	public static FrequencyFilter createFilter(@PluginAttribute(value="level", defaultString="ERROR") Level level,
			@PluginAttribute(value="onMatch", defaultString="NEUTRAL") Result onMatch, 
			@PluginAttribute(value="onMismatch", defaultString="DENY") Result onMismatch,
			@PluginAttribute(value="timeDuration", defaultInt=0) int timeDuration){
		return new FrequencyFilter(level, onMatch, onMismatch, timeDuration);
	}

}
