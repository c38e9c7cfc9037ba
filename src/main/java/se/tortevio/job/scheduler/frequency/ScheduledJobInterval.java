/*
 * Persists a job that repeats every fixed number of minutes and builds a Quartz simple trigger
 * that repeats forever at that interval. The constructor takes the minute count from a
 * FrequencyInterval, and getTrigger keeps the first run in step with the start date.
 * getRemoteObject hands the count back inside a new FrequencyInterval.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyInterval;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("INTERVAL")
public class ScheduledJobInterval extends ScheduledJob {

	/**
	 * Interval length in minutes. getTrigger unboxes it, so a null value fails with a
	 * NullPointerException.
	 */
	@Column(name="FREQUENCYINTERVAL")
	private Integer frequencyMinutes;

	public ScheduledJobInterval(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()),
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if (!(remoteScheduledJob.getFrequency() instanceof FrequencyInterval))
			throw new IllegalArgumentException("Wrong frequency type");
		this.frequencyMinutes = ((FrequencyInterval)remoteScheduledJob.getFrequency()).getIntervalInMinutes();
	}

	public ScheduledJobInterval() {}

	@Override
	public Trigger getTrigger() {
		// forJob refers to the job by its id string, which is also the trigger name, and the class
		// name is the trigger group.
		TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
				.forJob(this.getId().toString())
				.withIdentity(this.getId().toString(), this.getClass().getSimpleName())
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(frequencyMinutes).repeatForever());
		
		Date now = new Date();
		if (this.getStartDate() == null) {
			triggerBuilder.startNow();
		} else if (this.getStartDate().getTime() < now.getTime()) {
			// This counts whole minutes elapsed, then adds one interval more than have fully
			// passed. Start 10:00, now 10:47:30, interval 15 gives 47, then 47/15 = 3, then offset
			// 4, so the first run is 11:00. Offset times interval always exceeds the truncated
			// minutes, so the result lies after now and stays on the original 15-minute grid. An
			// interval of zero throws ArithmeticException here.
			long minutesSinceStart = (now.getTime() - this.getStartDate().getTime()) / 60000;
			int offsetToFuture = (int)((minutesSinceStart / frequencyMinutes) + 1);
			
			Calendar newStartDate = Calendar.getInstance();
			newStartDate.setTime(this.getStartDate());
			newStartDate.add(Calendar.MINUTE, frequencyMinutes * offsetToFuture);
			triggerBuilder.startAt(newStartDate.getTime());
		} else {
			triggerBuilder.startAt(this.getStartDate());
		}

		return triggerBuilder.build();
	}

	@Override
	public RemoteScheduledJob getRemoteObject() {
		return new RemoteScheduledJob(
				this.getId(), 
				this.getName(),
				this.getJobType().toString(),
				this.isEnabled(), 
				this.getStartDate() == null ? null : new Date(this.getStartDate().getTime()), 
				new FrequencyInterval(this.frequencyMinutes),
				this.getDurationInMinutes(), 
				this.getExtraParameters() == null ? null : new HashMap<>(this.getExtraParameters()),
				this.getLastRun() == null ? null : new Date(this.getLastRun().getTime()),
				this.getNextRun() == null ? null : new Date(this.getNextRun().getTime()),
				this.isExecuting());
	}

}
