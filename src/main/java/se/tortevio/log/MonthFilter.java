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
 * Plug in Filter for Month
 */

@Plugin(name="MonthFilter", category="Core", elementType="filter", printObject=true)
public class MonthFilter extends AbstractPricerFilter{
	private ArrayList<Integer> allowedMonthsCollection = new ArrayList<Integer>();
	/**
	 * Values are zero-based Calendar constants (JANUARY = 0), matching Calendar.MONTH.
	 */
	private static Map<String, Integer> monthMap = new HashMap<String, Integer>();
	
	static {
		monthMap.put("january", Calendar.JANUARY);
		// Both spellings map to FEBRUARY, so either is accepted in configuration.
		monthMap.put("feburary", Calendar.FEBRUARY);
		monthMap.put("february", Calendar.FEBRUARY);
		monthMap.put("march", Calendar.MARCH);
		monthMap.put("april", Calendar.APRIL);
		monthMap.put("may", Calendar.MAY);
		monthMap.put("june", Calendar.JUNE);
		monthMap.put("july", Calendar.JULY);
		monthMap.put("august", Calendar.AUGUST);
		monthMap.put("september", Calendar.SEPTEMBER);
		monthMap.put("october", Calendar.OCTOBER);
		monthMap.put("november", Calendar.NOVEMBER);
		monthMap.put("december", Calendar.DECEMBER);
	}
	
	private MonthFilter(Level level, Filter.Result onMatch, Filter.Result onMismatch, String allowedMonths){
		super(onMatch, onMismatch);
		this.level = level;
		// convertAllowedMonths appends to this same field and returns it, so a second call would
		// duplicate entries.
		this.allowedMonthsCollection = convertAllowedMonths(allowedMonths);
		return;
	}
	
	@Override
	public Result filter(LogEvent event) {

		//comma separated months e.g January,march,april,december
		Calendar calendar = Calendar.getInstance();
		// MONTH is zero-based in the default time zone. Only names are configurable, since numeric
		// tokens are not in the map. The result is the configured onMatch/onMismatch.
		int month = calendar.get(Calendar.MONTH);
		
		if(allowedMonthsCollection.contains(month))
			return getOnMatch();
		else
			return getOnMismatch();
	}
	
	//Converts comma separated months to integers.
	//Note: Assuming this function only called once in the begining to convert the allowedMonths list from filter.
	public ArrayList<Integer> convertAllowedMonths(String allowedMonths){
		// The default empty string yields no months, so every event is denied.
		StringTokenizer tokenizer = new StringTokenizer(allowedMonths, ",");
		
		while(tokenizer.hasMoreTokens()){
			// Tokens are trimmed and lowercased, so "march, april" matches both months; unknown
			// names are skipped silently.
			String inputMonth = tokenizer.nextToken().trim().toLowerCase();
			Integer parsedMonth = monthMap.get(inputMonth);
			if(parsedMonth != null) {
				allowedMonthsCollection.add(parsedMonth);
			}
		}
		return allowedMonthsCollection;
	}
	
	@PluginFactory
	public static MonthFilter createFilter(@PluginAttribute(value="level", defaultString="ERROR") Level level,
			@PluginAttribute(value="onMatch", defaultString="NEUTRAL") Result onMatch, 
			@PluginAttribute(value="onMismatch", defaultString="DENY") Result onMismatch, 
			@PluginAttribute(value="allowedMonths", defaultString="") String allowedMonths){
		return new MonthFilter(level, onMatch, onMismatch, allowedMonths);
	}
}
