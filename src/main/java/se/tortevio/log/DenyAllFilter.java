/*
 * Log4j2 filter plugin, configured as a DenyAllFilter element, that rejects every event it sees.
 * LogFileParser inserts this element into an appender's Filters block, or removes it, to switch
 * that appender's output off or on.
 */
package se.tortevio.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Plug in Filter that denies every event
 */

@Plugin(name="DenyAllFilter", category="Core", elementType="filter", printObject=true)
public class DenyAllFilter extends AbstractPricerFilter{
		
	private DenyAllFilter(Level level, Filter.Result onMatch, Filter.Result onMismatch){
		super(onMatch, onMismatch);
		this.level = level;
		return;
	}
	
	@Override
	public Result filter(LogEvent event) {
		
		// The stored onMatch and onMismatch results are never consulted here, so configuring them
		// changes nothing.
		return Result.DENY;
	}
	
	@PluginFactory
	public static DenyAllFilter createFilter(@PluginAttribute(value="level", defaultString="TRACE") Level level,
			@PluginAttribute(value="onMatch", defaultString="DENY") Result onMatch, 
			@PluginAttribute(value="onMismatch", defaultString="DENY") Result onMismatch){
		return new DenyAllFilter(level, onMatch, onMismatch);
	}
}
