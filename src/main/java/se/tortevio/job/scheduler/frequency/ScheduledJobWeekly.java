/*
 * Persists a job that runs on chosen weekdays at one time of day, and turns it into a Quartz cron
 * trigger. The constructor stores the weekday numbers as a comma-joined string. getTrigger builds
 * the cron expression from the start date's time and that string. getRemoteObject parses the
 * string back into integers for the transfer object.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyWeekly;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("WEEKLY")
public class ScheduledJobWeekly extends ScheduledJob {

	/**
	 * Comma-separated weekday numbers, written as is into the cron day-of-week field.
	 */
	@Column(name="FREQUENCYWEEKLY")
	private String daysOfWeek;

	public ScheduledJobWeekly(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()),
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if (!(remoteScheduledJob.getFrequency() instanceof FrequencyWeekly))
			throw new IllegalArgumentException("Wrong frequency type");
		this.daysOfWeek = StringUtils.join(((FrequencyWeekly)remoteScheduledJob.getFrequency()).getDaysInWeek(), ",");
	}
	
	public ScheduledJobWeekly() {}

	@Override
	public Trigger getTrigger() {
		TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
				.forJob(this.getId().toString())
				.withIdentity(this.getId().toString(), this.getClass().getSimpleName());
		
		TimeOfDay timeOfDay;
		if (this.getStartDate() == null) {
			// Without a start date the time of day is taken five seconds after now, so on a listed
			// weekday that day's slot still lies after the trigger starts.
			int timeOffset = 5000;
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(
					new Date(System.currentTimeMillis() + timeOffset));
			triggerBuilder.startNow();
		} else {
			timeOfDay = TimeOfDay.hourAndMinuteAndSecondFromDate(this.getStartDate());
			triggerBuilder.startAt(this.getStartDate());
		}

		// The fields are second, minute, hour, day of month, month and day of week. Day of month
		// is ? because the weekdays are given. A start of 06:00:00 with days 2,4 gives 0 0 6 ? *
		// 2,4.
		StringBuilder cronTrigger = new StringBuilder();
		cronTrigger.append(timeOfDay.getSecond());
		cronTrigger.append(' ');
		cronTrigger.append(timeOfDay.getMinute());
		cronTrigger.append(' ');
		cronTrigger.append(timeOfDay.getHour());
		cronTrigger.append(' ');
		cronTrigger.append('?');
		cronTrigger.append(' ');
		cronTrigger.append('*');
		cronTrigger.append(' ');
		cronTrigger.append(this.daysOfWeek);
		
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
				new FrequencyWeekly(getDaysOfWeekSet().toArray(new Integer[0])),
				this.getDurationInMinutes(), 
				this.getExtraParameters() == null ? null : new HashMap<>(this.getExtraParameters()),
				this.getLastRun() == null ? null : new Date(this.getLastRun().getTime()),
				this.getNextRun() == null ? null : new Date(this.getNextRun().getTime()),
				this.isExecuting());
	}
	
	/**
	 * Splits the stored string and parses each entry. The set drops duplicates, so 2,2,4 yields
	 * two entries. An entry that is not a plain integer, such as one with a space, throws
	 * NumberFormatException. The set keeps no order, so the array given to FrequencyWeekly need
	 * not follow the stored order.
	 */
	private Set<Integer> getDaysOfWeekSet() {
		Set<Integer> daysOfWeekSet = new HashSet<Integer>();
		for (String day : daysOfWeek.split(","))
			daysOfWeekSet.add(Integer.parseInt(day));
		return daysOfWeekSet;
	}

}
