/*
 * Runs periodic housekeeping as a Quartz job on the Default scheduler. Registration logs the
 * versions, then schedules one job that first fires SYSTEMPURGE_INITIAL_DELAY_MINUTES later and
 * repeats forever every SYSTEMPURGE_SLEEP_TIME_MINUTES. Each firing logs the versions again, reads
 * LOGS_LIFE_TIME as a day count, and calls a fixed sequence of purge and upkeep operations on
 * singletons and Spring beans. A RuntimeException in any step is logged, and the remaining steps
 * are skipped until the next firing.
 */
package se.tortevio.r3_3.maintenance;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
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
import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.bootloader.diagnostics.DiagnosticsServiceInternal;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.security.EslSecurityServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.plframetransmission.PLFTDBManager;
import se.tortevio.plframetransmission.TransmissionTimeCounterService;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.IrPosBaseDataService;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;
import se.tortevio.statistics.StatisticsServiceInternal;

public class SystemPurgeThread implements Job {
	private static final Logger log = LogManager.getLogger(SystemPurgeThread.class);

	/**
	 * Needs the Spring context holder to supply SystemParameterInternal. Registering twice fails,
	 * because Quartz rejects a second job with the same identity. The SchedulerException becomes
	 * an InitializationException that carries only its message.
	 */
	public static void createAndRegisterWithScheduler(SchedulerStore store) throws InitializationException {
		logVersion();
		JobDetail job = JobBuilder.newJob(SystemPurgeThread.class)
				.withIdentity("SystemPurgeThreadJob").build();  

		SystemParameterInternal systemParameter = getSystemParameter();
		// Example: an initial delay of 5 and a sleep time of 60 give a first run 5 minutes after
		// registration, then one every hour.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity("SystemPurgeThreadTrigger")
			.startAt(DateBuilder.futureDate(systemParameter.getInt(SystemParameters.SYSTEMPURGE_INITIAL_DELAY_MINUTES), DateBuilder.IntervalUnit.MINUTE))
			.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMinutes(systemParameter.getInt(SystemParameters.SYSTEMPURGE_SLEEP_TIME_MINUTES)).repeatForever())
			.build();


		Scheduler scheduler = store.getScheduler(Schedulers.Default);
		try {
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			log.error("L65269 : Unable to register SystemPurgeThread with scheduler: " + e.getMessage());
			throw new InitializationException("Unable to register SystemPurgeThread with scheduler: " + e.getMessage()); 
		}		
	}

	/**
	 * The bean is looked up on every call rather than cached, so each firing reads the current
	 * parameter values.
	 */
	public static SystemParameterInternal getSystemParameter() {
		return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
	}

	/**
	 * Does nothing when no server version is found. Otherwise every installed jar module is logged
	 * as "module - version".
	 */
	private static void logVersion() {
		ServerVersion version = VersionParser.getServerVersion();
		if (version != null) {
			//Temporarily set the root logger to INFO so that the version information gets printed
			LoggerContext ctx = ((LoggerContext)LogManager.getContext(true));
			Configuration config = ctx.getConfiguration();
			LoggerConfig loggerConfig = config.getLoggerConfig("");
			// This is the effective level of this class's logger, read before the change. It is
			// what the root configuration is set to afterwards.
			Level lvl = log.getLevel();
			loggerConfig.setLevel(Level.INFO);

			log.info("L65344 : " + "Server version: " + version.getVersion() + "." + version.getRevision());

			List<VersionEntry> versions = JarVersionParser.getVersions();
			for (VersionEntry entry : versions) {
				log.info("L65343 : " + entry.getModule()+ " - " + entry.getVersion());
			}

			loggerConfig.setLevel(lvl);
		}
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logVersion();

		try {
			// Read on every run, so a changed value applies from the next firing. The same count
			// goes to the three day-based cleanups below, and the other steps use their own rules.
			int days = getSystemParameter().getInt(SystemParameters.LOGS_LIFE_TIME);
			
			// Each step runs only if every earlier step returned normally, so a failure here also
			// skips all the later cleanups.
			JobSchedulerImpl.getSingleton().removeOldHistoryRecords(days);
			PLDBManager.getSingletonX().cleanESLStatusHistoryState(days);
			
			PLFTDBManager.getSingleton().purgeFalseAckStats();
			PricerApplicationContextHolder.getBean(UserService.class).cleanupExpiredLoginTokens();
			PricerApplicationContextHolder.getBean(StatisticsServiceInternal.class).sendStatisticsIfNeeded();
			PricerApplicationContextHolder.getBean(EslSecurityServiceInternal.class).updateEslAccessCodes(false);
			PricerApplicationContextHolder.getBean(BackOfficeServiceInternal.class).removeExpiredHistory();
			PricerApplicationContextHolder.getBean(ServerAlertServiceInternal.class).removeOldAlertsFromArchive();
			PricerApplicationContextHolder.getBean(DiagnosticsServiceInternal.class).cleanOldEntries(days);
			PricerApplicationContextHolder.getBean(IrPosBaseDataService.class).purgeOldData();
			PricerApplicationContextHolder.getBean(TransmissionTimeCounterService.class).purgeOldData();
			
		} catch (RuntimeException e) {
			log.error("E36393 : Exception in running SystemPurge", e);			
		}
	}
}
