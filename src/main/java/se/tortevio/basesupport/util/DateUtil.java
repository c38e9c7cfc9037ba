/*
 * Static helpers that format dates with two fixed patterns in the JVM default time zone, and parse
 * text with a pattern the caller supplies.
 */
package se.tortevio.basesupport.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting as the database and the logs use it. SimpleDateFormat is not thread safe, so a
 * new one is made on each call.
 */
public final class DateUtil {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_TIME_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";

	private DateUtil() {
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss", or null for a null date.
	 */
	public static String getDateStringFromDate(Date date) {
		// HH is the 24-hour clock, so the output carries no AM or PM marker and sorts as text in
		// time order.
		return date == null ? null : new SimpleDateFormat(DATE_TIME).format(date);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss.SSS", or null for a null date.
	 */
	public static String getDateStringIncludingMilliSecondsFromDate(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_TIME_MILLIS).format(date);
	}

	/**
	 * The current time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDatetimeString4now() {
		return getDateStringFromDate(new Date());
	}

	public static Date getDateFromString(String date, String pattern) throws ParseException {
		// Lenient by SimpleDateFormat's default, and parsing starts at the beginning of the text,
		// so trailing characters after a match are ignored. Text that does not match throws
		// ParseException.
		return new SimpleDateFormat(pattern).parse(date);
	}
}
