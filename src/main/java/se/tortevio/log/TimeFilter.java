/*
 * Parses the start and end times once, from "H" or "H:MM" strings, into hour and minute fields.
 * filter then compares them with the current local clock for each event. The window runs from
 * start to end on the same day, inclusive at both ends. A start later than the end does not wrap
 * past midnight. For 22 to 6, only the hour 22:00–22:59 and the minute 6:00 can match.
 */
package se.tortevio.log;

import java.util.Calendar;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Filter that returns onMatch inside a daily start/end time window and onMismatch outside it. It
 * ignores the event and uses the current local clock time.
 */
@Plugin(name = "TimeFilter", category = "Core", elementType = "filter", printObject = true)
public class TimeFilter extends AbstractPricerFilter {

    /**
     * Minutes stay 0 when a time is given without a colon.
     */
    private int startHour = 0;
    private int endHour = 0;
    private int startMinute = 0;
    private int endMinute = 0;

    /**
     * The start time is parsed before the end time. An empty or non-numeric time, including the
     * factory's default "", throws NumberFormatException, so construction fails.
     */
    private TimeFilter(Level level,final Filter.Result onMatch, final Filter.Result onMismatch,String startTime,String endTime) {
        super(onMatch, onMismatch);
        this.level = level;
        setStartTime(startTime);
        setEndTime(endTime);
    }

    /**
     * For a window of 8:30 to 17:15: 12:05 matches through the hour test, 8:29 misses, 8:30 and
     * 17:15 match through the boundary test, and 17:16 misses. If start and end share an hour,
     * both minute limits apply.
     */
    @Override
    public Filter.Result filter(LogEvent event) {
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteOfHour = calendar.get(Calendar.MINUTE);

        if(hourOfDay > startHour && hourOfDay < endHour){
            return getOnMatch();
        }

        // At a boundary hour, the minute must be at or after startMinute on the start hour and at
        // or before endMinute on the end hour.
        if((hourOfDay ==startHour || hourOfDay ==endHour)  && (hourOfDay != startHour || minuteOfHour >= startMinute) && (hourOfDay != endHour || minuteOfHour<=endMinute)){
            return getOnMatch();
        }

        return getOnMismatch();

    }

    /**
     * "17" sets only the hour and keeps any earlier endMinute; "17:15" sets both.
     */
    public void  setEndTime(String endTime){
        if(!endTime.contains(":")){
            endHour = new Integer(endTime);
        }else{
           endHour = new Integer(endTime.substring(0,endTime.indexOf(":")));
           endMinute = new Integer(endTime.substring(endTime.indexOf(":")+1));
        }
    }

    public void  setStartTime(String startTime){
        if(startTime.contains(":")){
            startHour = new Integer(startTime.substring(0,startTime.indexOf(":")));
            startMinute= new Integer(startTime.substring(startTime.indexOf(":")+1));
        }else{
            startHour = new Integer(startTime);
        }
    }

    @PluginFactory
    public static TimeFilter createFilter(@PluginAttribute(value = "level", defaultString = "ERROR") final Level level,
                                              @PluginAttribute(value = "onMatch", defaultString = "NEUTRAL") final Filter.Result onMatch,
                                              @PluginAttribute(value = "onMismatch", defaultString = "DENY") final Filter.Result onMismatch,
                                              @PluginAttribute(value = "startTime", defaultString = "") final String startTime,
                                              @PluginAttribute(value = "endTime", defaultString = "") final String endTime
    ) {

        return new TimeFilter(level,onMatch,onMismatch,startTime,endTime);
    }

}
