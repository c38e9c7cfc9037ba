/*
 * Persists a job that runs once a day and turns it into a Quartz trigger that repeats every
 * calendar day. The constructor copies the shared fields from a RemoteScheduledJob and rejects any
 * other frequency. getTrigger picks the first firing time, and getRemoteObject builds a transfer
 * object with copies of the dates and parameter map.
 */
package se.tortevio.job.scheduler.frequency;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyDaily;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("DAILY")
public class ScheduledJobDaily extends ScheduledJob {

	/**
	 * The frequency check runs only after super, so an unknown type name already fails in
	 * SchedulableJobType.valueOf before the frequency is looked at.
	 */
	public ScheduledJobDaily(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()),
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if (!(remoteScheduledJob.getFrequency() instanceof FrequencyDaily))
			throw new IllegalArgumentException("Wrong frequency type");
	}
	
	/**
	 * JPA needs a no-argument constructor to instantiate the entities it loads.
	 */
	public ScheduledJobDaily() {}

	@Override
	public Trigger getTrigger() {
		// The trigger is named by the job id and grouped by the simple class name, here
		// ScheduledJobDaily. Keeping the hour across daylight saving stops the daily time from
		// moving by an hour.
		TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
				.forJob(this.getId().toString())
				.withIdentity(this.getId().toString(), this.getClass().getSimpleName())
				.withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
						.withIntervalInDays(1)
						.preserveHourOfDayAcrossDaylightSavings(true)
						.withMisfireHandlingInstructionDoNothing());
		
		Date now = new Date();
		if (this.getStartDate() == null) {
			triggerBuilder.startNow();
		} else if (startDateIsToday(now) && startTimeHasPassed(now)) {
			triggerBuilder.startAt(getSameTimeTomorrow(this.getStartDate()));
		} else {
			triggerBuilder.startAt(this.getStartDate());
		}
		
		return triggerBuilder.build();
	}
	
	private boolean startTimeHasPassed(final Date now) {
		return now.getTime() > this.getStartDate().getTime();
	}
	
	private boolean startDateIsToday(final Date now) {
		// Comparing yyyyMMdd strings tests only the calendar day and ignores the time of day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(this.getStartDate()).equals(sdf.format(now));
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		return new RemoteScheduledJob(
				this.getId(), 
				this.getName(),
				this.getJobType().toString(),
				this.isEnabled(), 
				this.getStartDate() == null ? null : new Date(this.getStartDate().getTime()), 
				new FrequencyDaily(),
				this.getDurationInMinutes(), 
				this.getExtraParameters() == null ? null : new HashMap<>(this.getExtraParameters()),
				this.getLastRun() == null ? null : new Date(this.getLastRun().getTime()),
				this.getNextRun() == null ? null : new Date(this.getNextRun().getTime()),
				this.isExecuting());
	}

}
