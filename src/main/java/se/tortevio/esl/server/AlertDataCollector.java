/*
 * Quartz job that first runs 60 seconds after registration and then every 3 seconds, reading ESL
 * state counters from the PL status subsystem and raising or clearing a failing-ESL alert and a
 * roaming-level alert. createAndRegisterWithScheduler must be called once to schedule it with the
 * default scheduler. Each run of execute looks up the alert and status services from the
 * application context.
 */
package se.tortevio.esl.server;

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
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * A quartz job that is responsible for collecting the necessary data to create alerts 
 *
 */
public class AlertDataCollector implements Job {
	private static final Logger log = LogManager.getLogger(AlertDataCollector.class);

	/**
	 * Schedules this job with the default scheduler.
	 * 
	 * @throws InitializationException if the job could not be scheduled
	 */
	public static void createAndRegisterWithScheduler(SchedulerStore store) throws InitializationException {
		int interval = 3;
		int startDelay = 60;
		JobDetail job = JobBuilder.newJob(AlertDataCollector.class).withIdentity("AlertDataCollectorJob").build();

		// repeatForever gives the trigger no end, so the job keeps running as long as the
		// scheduler holds it.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity("AlertDataCollectorTrigger").startAt(DateBuilder.futureDate(startDelay, DateBuilder.IntervalUnit.SECOND))
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(interval).repeatForever()).build();

		Scheduler scheduler = store.getScheduler(Schedulers.Default);
		try {
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			log.error("L90173 : Unable to register AlertDataCollector with scheduler: " + e.getMessage());
			// Registration failure is logged and rethrown, so the caller's initialization stops
			// instead of running without alerts.
			throw new InitializationException("Unable to register AlertDataCollector with scheduler: " + e.getMessage());
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		ServerAlertServiceInternal alertService = PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class);
		ServerStatusServiceInternal statusService = PricerApplicationContextHolder.getBean(ServerStatusServiceInternal.class);

		// All five counters are unboxed in the sum below, so each must be present in the status
		// service.
		Long stateRoaming = (Long) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_ROAMING);
		Long stateOK = (Long) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_OK);
		Long stateWFU = (Long) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_WFU);
		Long numIrKey = (Long) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.NUM_IR_KEYS);
		Long stateFail = (Long) statusService.getValue(ServerStatusSubsystem.PL, ServerStatusKey.STATE_FAIL);
		// IR keys are subtracted from the label total. For example, OK 900, WFU 50, roaming 40,
		// fail 10 and IR keys 0 give 1000.
		long totalESL = (stateOK + stateWFU + stateRoaming + stateFail) - numIrKey;

		ServerAlert eslFailAlert = new ServerAlert(AlertSeverity.ERROR, AlertName.FailESL, true, "alert.message.fail.esl");

		// An ERROR-severity alert is only added when no equal alert is already held, so repeated
		// runs do not duplicate it. The removal looks it up by equality because the new alert has
		// no id.
		if (stateFail != 0) {
			alertService.addOrRemoveAlert(eslFailAlert);
		} else {
			alertService.removeAlert(eslFailAlert);
		}

		ServerAlert roamingAlert;
		// The alert starts as OK and keeps that severity when no threshold is passed.
		roamingAlert = new ServerAlert(AlertSeverity.OK, AlertName.ESLRoamingLevel, true, "alert.message.roaming.level");
		if (stateRoaming != 0) {
			// Roaming share above 5% is an error, above 2% a warning
			float CalulationResult = (float) stateRoaming / (float) totalESL;
			// With 1000 labels, 40 roaming gives 0.04, which is a WARNING, and 60 gives 0.06, an
			// ERROR. Exactly 20 gives 0.02, which passes neither strict test, so the alert stays
			// OK.
			if (CalulationResult > 0.05) {
				roamingAlert.setSeverity(AlertSeverity.ERROR);
			} else if (CalulationResult > 0.02) {
				roamingAlert.setSeverity(AlertSeverity.WARNING);
			}
		}
		// An alert with severity OK removes any existing roaming alert
		alertService.addOrRemoveAlert(roamingAlert);

	}
}
