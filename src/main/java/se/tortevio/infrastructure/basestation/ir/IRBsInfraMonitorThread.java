/*
 * Quartz job that starts a periodic status check on IR basestations.
 * createAndRegisterWithScheduler is called once to schedule it on the default scheduler. Each run
 * then looks up the infrastructure service, walks all basestations and queues a
 * BSStatusCommandChain on every IR ready one whose engine accepts it.
 */
package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.infrastructure.basestation.ir.commands.BSStatusCommandChain;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

/**
 * Scheduled infrastructure test: every INFRA_TEST_FREQUENCY minutes each IR ready basestation gets
 * a light status command chain, as the heavy infra command does on request.
 */
public class IRBsInfraMonitorThread implements Job {

	private static final Logger log = LogManager.getLogger(IRBsInfraMonitorThread.class);

	/**
	 * The interval is read only here, so a change to INFRA_TEST_FREQUENCY does not reschedule the
	 * job; with 15 the first run comes 15 minutes after registration and then every 15 minutes.
	 */
	public static void createAndRegisterWithScheduler(SchedulerStore store) throws InitializationException {
		// The job and trigger names are fixed, so a second registration on the same scheduler
		// fails in Quartz and ends in InitializationException.
		JobDetail job = JobBuilder.newJob(IRBsInfraMonitorThread.class).withIdentity("IRBsInfraMonitorJob").build();

		SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
		int interval = systemParameter.getInt(SystemParameters.INFRA_TEST_FREQUENCY);
		// An interval of zero or less means the job is never scheduled.
		if (interval > 0) {
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity("IRBsInfraMonitorTrigger")
					.startAt(DateBuilder.futureDate(interval, DateBuilder.IntervalUnit.MINUTE))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(interval).repeatForever())
					.build();
			Scheduler scheduler = store.getScheduler(Schedulers.Default);
			try {
				scheduler.scheduleJob(job, trigger);
			} catch (SchedulerException e) {
				// A scheduling failure is logged and turned into InitializationException, so
				// start-up sees it.
				log.error("E52178 : Unable to register IRBsInfraMonitorThread with scheduler: " + e.getMessage());
				throw new InitializationException("Unable to register IRBsInfraMonitorThread with scheduler: " + e.getMessage());
			}
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Beans are fetched from the application context on every run rather than kept in fields.
		InfrastructureServiceInternal infraService = PricerApplicationContextHolder.getBean(InfrastructureServiceInternal.class);
		for (Basestation bs : infraService.getAllBasestations()) {
			if (bs.getState() != BasestationState.IRREADY || bs.getIRTransmissionEngine() == null) {
				continue;
			}
			// Busy basestations are skipped until the next run.
			if (bs.getIRTransmissionEngine().addBSCommand(new BSStatusCommandChain(bs, false))) {
				// APPLICATION is reported to the basestation's listener only after the engine has
				// taken the chain.
				bs.getStateListener().update(BasestationState.APPLICATION);
				log.debug("L80210 : Infrastructure test started on basestation {}", bs.getAddress());
			}
		}
	}
}
