package se.tortevio.job.scheduler;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import se.tortevio.job.SchedulableJob;

/**
 * Hands the job scheduler's Quartz scheduler the Spring beans of the job classes, so that the
 * jobs get their dependencies injected.
 */
@Component("ScheduledJobFactory")
public class ScheduledJobFactory implements JobFactory {

	private final ApplicationContext context;

	@Autowired
	public ScheduledJobFactory(ApplicationContext context) {
		this.context = context;
	}

	@Override
	public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) {
		// asSubclass throws ClassCastException when the Quartz job class does not extend
		// SchedulableJob.
		return newJob(bundle.getJobDetail().getJobClass().asSubclass(SchedulableJob.class));
	}

	public <T extends SchedulableJob> T newJob(Class<T> jobClass) {
		// Spring resolves the bean by type, so each job class needs exactly one matching bean; the
		// bean's scope decides whether a shared or a new instance comes back.
		return context.getBean(jobClass);
	}
}
