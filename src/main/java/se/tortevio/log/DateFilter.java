package se.tortevio.log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Plug in Filter for Date
 */

@Plugin(name="DateFilter", category="Core", elementType="filter", printObject=true)
public class DateFilter extends AbstractPricerFilter{
	private ArrayList<Integer> allowedDatesCollection = new ArrayList<Integer>();
		
	private DateFilter(Level level, Filter.Result onMatch, Filter.Result onMismatch, String allowedDates){
		super(onMatch, onMismatch);
		this.level = level;
		// convertAllowedDates appends to this same field and returns it, so the assignment keeps
		// one list; calling the converter again would add duplicates, not replace them.
		this.allowedDatesCollection = convertAllowedDates(allowedDates);
		return;
	}
	
	@Override
	public Result filter(LogEvent event) {
		//allow from 1-31 or comma separated dates e.g. 1,2,3 OR date range 1-10 OR 1,2,10-13,15 etc

		Calendar calendar = Calendar.getInstance();
		// DAY_OF_MONTH is 1-based (1..31) in the JVM default time zone, so configured numbers
		// match calendar days directly. The result is the configured onMatch or onMismatch.
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		if(allowedDatesCollection.contains(date))
			return getOnMatch();
		else
			return getOnMismatch();
	}
	
	//Converts comma separated dates and date ranges to integers.
	//Note: Assuming this function only called once in the begining to convert the allowedDates list from filter.
	public ArrayList<Integer> convertAllowedDates(String allowedDates){
		// The default empty string gives no tokens, which leaves the list empty and denies every
		// event.
		StringTokenizer tokenizer = new StringTokenizer(allowedDates, ",");
		
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken().trim();
			// Tokens are trimmed, so "1, 2" is read as 1 and 2.
			if(!token.contains("-"))
				allowedDatesCollection.add(new Integer(token));
			else{
				// A range "10-13" adds 10, 11, 12 and 13; if start is greater than end, nothing is
				// added.
				int startDate = new Integer(token.substring(0, token.indexOf("-")).trim());
				int endDate = new Integer(token.substring(token.indexOf("-")+1, token.length()).trim());
				
				for(int i = startDate; i <= endDate; i++){
					allowedDatesCollection.add(i);
				}
			}
		}
		
		return allowedDatesCollection;
	}
	
	@PluginFactory
	public static DateFilter createFilter(@PluginAttribute(value="level", defaultString="ERROR") Level level,
			@PluginAttribute(value="onMatch", defaultString="NEUTRAL") Result onMatch, 
			@PluginAttribute(value="onMismatch", defaultString="DENY") Result onMismatch, 
			@PluginAttribute(value="allowedDates", defaultString="") String allowedDates){
		return new DateFilter(level, onMatch, onMismatch, allowedDates);
	}
}
