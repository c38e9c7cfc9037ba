/*
 * Persists a job that runs on chosen days of the month at one time of day, and turns it into a
 * Quartz cron trigger. The constructor stores the days as a comma-joined string. getTrigger takes
 * the time of day from the start date and puts that string into the day-of-month field.
 * getRemoteObject splits the string again for the transfer object.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyMonthly;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("MONTHLY")
public class ScheduledJobMonthly extends ScheduledJob {

	/**
	 * Comma-separated day list, written as is into the cron day-of-month field, such as 1,15.
	 */
	@Column(name="FREQUENCYMONTHLY")
	private String daysInMonth;

	public ScheduledJobMonthly(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()),
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if (!(remoteScheduledJob.getFrequency() instanceof FrequencyMonthly))
			throw new IllegalArgumentException("Wrong frequency type");
		this.daysInMonth = StringUtils.join(((FrequencyMonthly)remoteScheduledJob.getFrequency()).getDaysInMonth(), ",");
	}

	public ScheduledJobMonthly() {}

	@Override
	public Trigger getTrigger() {
		TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
				.forJob(this.getId().toString())
				.withIdentity(this.getId().toString(), this.getClass().getSimpleName());
	
		TimeOfDay timeOfDay;
		if (this.getStartDate() == null) {
			// With no start date the time of day comes from five seconds after now, so on a listed
			// day that day's slot still lies after the trigger's start moment.
			int timeOffset = 5000;
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(
					new Date(System.currentTimeMillis() + timeOffset));
			triggerBuilder.startNow();
		} else {
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(this.getStartDate());
			triggerBuilder.startAt(this.getStartDate());
		}

		// Quartz cron fields are second, minute, hour, day of month, month and day of week. Day of
		// week must be ? because day of month is set. A start of 14:30:05 with days 1,15 gives 5
		// 30 14 1,15 * ?.
		StringBuilder cronTrigger = new StringBuilder();
		cronTrigger.append(timeOfDay.getSecond());
		cronTrigger.append(' ');
		cronTrigger.append(timeOfDay.getMinute());
		cronTrigger.append(' ');
		cronTrigger.append(timeOfDay.getHour());
		cronTrigger.append(' ');
		cronTrigger.append(this.daysInMonth);
		cronTrigger.append(' ');
		cronTrigger.append('*');
		cronTrigger.append(' ');
		cronTrigger.append('?');
		
		// A malformed day list makes cronSchedule throw when the trigger is built. Do-nothing
		// misfire handling skips missed firings and waits for the next scheduled one.
		return triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cronTrigger.toString()).withMisfireHandlingInstructionDoNothing()).build();
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		return new RemoteScheduledJob(
				this.getId(), 
				this.getName(),
				this.getJobType().toString(),
				this.isEnabled(), 
				this.getStartDate() == null ? null : new Date(this.getStartDate().getTime()), 
				new FrequencyMonthly(this.daysInMonth.split(",")),
				this.getDurationInMinutes(), 
				this.getExtraParameters() == null ? null : new HashMap<>(this.getExtraParameters()),
				this.getLastRun() == null ? null : new Date(this.getLastRun().getTime()),
				this.getNextRun() == null ? null : new Date(this.getNextRun().getTime()),
				this.isExecuting());
	}

}
