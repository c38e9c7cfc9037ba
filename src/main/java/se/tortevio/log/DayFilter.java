package se.tortevio.log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Plug in Filter for Day
 */

@Plugin(name="DayFilter", category="Core", elementType="filter", printObject=true)
public class DayFilter extends AbstractPricerFilter{
	/**
	 * Holds Calendar.SUNDAY..SATURDAY values, the same numbers DAY_OF_WEEK returns.
	 */
	private ArrayList<Integer> allowedDaysCollection = new ArrayList<Integer>();
	/**
	 * Keys are lower case, and input is lowercased before lookup, so "MONDAY" and "monday" both
	 * match.
	 */
	private static Map<String, Integer> dayMap = new HashMap<String, Integer>();
	
	static {
		dayMap.put("sunday", Calendar.SUNDAY);
		dayMap.put("monday", Calendar.MONDAY);
		dayMap.put("tuesday", Calendar.TUESDAY);
		dayMap.put("wednesday", Calendar.WEDNESDAY);
		dayMap.put("thursday", Calendar.THURSDAY);
		dayMap.put("friday", Calendar.FRIDAY);
		dayMap.put("saturday", Calendar.SATURDAY);
	}
		
	private DayFilter(Level level, Filter.Result onMatch, Filter.Result onMismatch, String allowedDays){
		super(onMatch, onMismatch);
		this.level = level;
		// convertAllowedDays appends to this same field and returns it, so a second call would
		// duplicate entries.
		this.allowedDaysCollection = convertAllowedDays(allowedDays);
		
		return;
	}
	
	@Override
	public Result filter(LogEvent event) {
		//allow any day in this for example MONDAY,wednesday,friday
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		
		// The result is the configured onMatch/onMismatch.
		if(allowedDaysCollection.contains(day))
			return getOnMatch();
		else
			return getOnMismatch();
	}
	
	//Converts comma separated days to integers.
	//Note: Assuming this function only called once in the begining to convert the allowedDays list from filter.
	public ArrayList<Integer> convertAllowedDays(String allowedDays){
		// The default empty string yields no days, so every event is denied.
		StringTokenizer tokenizer = new StringTokenizer(allowedDays, ",");
		
		while(tokenizer.hasMoreTokens()){
			// Tokens are trimmed, so "monday, friday" matches both days; unknown names
			// are skipped without error.
			String inputDay = tokenizer.nextToken().trim().toLowerCase();
			Integer parsedDay = dayMap.get(inputDay);
			if(parsedDay != null) {
				allowedDaysCollection.add(parsedDay);
			}
		}
		
		return allowedDaysCollection;
	}
	
	@PluginFactory
	public static DayFilter createFilter(@PluginAttribute(value="level", defaultString="ERROR") Level level,
			@PluginAttribute(value="onMatch", defaultString="NEUTRAL") Result onMatch, 
			@PluginAttribute(value="onMismatch", defaultString="DENY") Result onMismatch, 
			@PluginAttribute(value="allowedDays", defaultString="") String allowedDays){
		return new DayFilter(level, onMatch, onMismatch, allowedDays);
	}
}
