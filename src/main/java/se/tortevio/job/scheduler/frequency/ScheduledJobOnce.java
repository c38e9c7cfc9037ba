/*
 * Persists a job that runs a single time and builds a Quartz simple trigger with no repeats for
 * it. The constructor accepts only a FrequencyOnce frequency. getTrigger decides when that one run
 * happens, and getRemoteObject returns a transfer object with copies of the dates and parameter
 * map.
 */
package se.tortevio.job.scheduler.frequency;

import java.util.Date;
import java.util.HashMap;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJob.FrequencyOnce;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.jpa.ScheduledJob;

@Entity
@DiscriminatorValue("ONCE")
public class ScheduledJobOnce extends ScheduledJob {

	public ScheduledJobOnce(RemoteScheduledJob remoteScheduledJob) {
		super(remoteScheduledJob.getId(), remoteScheduledJob.getName(), SchedulableJobType.valueOf(remoteScheduledJob.getType()),
				remoteScheduledJob.isEnabled(), remoteScheduledJob.getStartDate(), remoteScheduledJob.getDurationInMinutes(), remoteScheduledJob.getExtraParameters(),
				remoteScheduledJob.getLastRun(), remoteScheduledJob.getNextRun(), remoteScheduledJob.isExecuting());
		if (!(remoteScheduledJob.getFrequency() instanceof FrequencyOnce))
			throw new IllegalArgumentException("Wrong frequency type");
	}

	public ScheduledJobOnce() {}
	
	@Override
	public Trigger getTrigger() {
		// A repeat count of zero means the trigger fires exactly once.
		TriggerBuilder triggerBuilder = TriggerBuilder.newTrigger()
				.forJob(this.getId().toString())
				.withIdentity(this.getId().toString(), this.getClass().getSimpleName())
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0));

		// A missing start date and one already in the past both run the job right away, so a
		// one-off job whose time has gone by still runs instead of being dropped.
		if (this.getStartDate() == null || this.getStartDate().getTime() < new Date().getTime())
			triggerBuilder.startNow();
		else
			triggerBuilder.startAt(this.getStartDate());

		return triggerBuilder.build();
	}
	
	@Override
	public RemoteScheduledJob getRemoteObject() {
		// The dates and the parameter map are copied, so changing them on the returned object does
		// not touch this entity's own instances.
		return new RemoteScheduledJob(
				this.getId(), 
				this.getName(),
				this.getJobType().toString(),
				this.isEnabled(), 
				this.getStartDate() == null ? null : new Date(this.getStartDate().getTime()), 
				new FrequencyOnce(),
				this.getDurationInMinutes(), 
				this.getExtraParameters() == null ? null : new HashMap<>(this.getExtraParameters()),
				this.getLastRun() == null ? null : new Date(this.getLastRun().getTime()),
				this.getNextRun() == null ? null : new Date(this.getNextRun().getTime()),
				this.isExecuting());
	}
}
