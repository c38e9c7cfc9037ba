/*
 * Spring bean named DateTimeService that reads the system clock.
 */
package se.tortevio.esl.util;

import java.util.Calendar;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The current time, as one bean that all services ask.
 */
@Service("DateTimeService")
public class DateTimeService {

	public long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public Date getCurrentDate() {
		// Date and Calendar both go through getCurrentTimeMillis, so overriding or mocking that
		// one method fixes all three.
		return new Date(getCurrentTimeMillis());
	}

	public Calendar getCurrentCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getCurrentTimeMillis());
		return calendar;
	}
}
