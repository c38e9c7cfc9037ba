/*
 * Periodically unlinks the labels that PLDBManager reports as unlinked and failed, as a Quartz job
 * on the Default scheduler. Registration reads a repeat interval in days and a start delay in
 * minutes. When the interval is zero or less, nothing is scheduled and the job never runs. Each
 * firing fetches the labels and unlinks them one by one through PricerLabelServiceImpl.
 */
package se.tortevio.r3_3.maintenance;

import java.util.Collection;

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
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelServiceImpl;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

public class UnlinkedWithoutResponseHandler implements Job {
	private static final Logger log = LogManager.getLogger(UnlinkedWithoutResponseHandler.class);
	
	public static void createAndRegisterWithScheduler(SchedulerStore store) throws InitializationException {
		JobDetail job = JobBuilder.newJob(UnlinkedWithoutResponseHandler.class)
				.withIdentity("UnlinkedWithoutResponseJob").build();  

		SystemParameterInternal systemParameter = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
		int interval = systemParameter.getInt(SystemParameters.UNLINKED_ROAMING_SLEEP_TIME_DAYS);
		int startDelay = systemParameter.getInt(SystemParameters.UNLINKED_ROAMING_INITIAL_DELAY_MINUTES);	
		// Example: an interval of 2 with a delay of 10 gives a first run 10 minutes after
		// registration, then one every 48 hours.
		if (interval > 0) {
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity("UnlinkedWithoutResponseTrigger")
					.startAt(DateBuilder.futureDate(startDelay, DateBuilder.IntervalUnit.MINUTE))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(interval*24).repeatForever())
					.build();
			
	
			// The scheduler is only obtained when a trigger was built. A registration failure
			// becomes an InitializationException that carries only the message.
			Scheduler scheduler = store.getScheduler(Schedulers.Default);
			try {
				scheduler.scheduleJob(job, trigger);
			} catch (SchedulerException e) {
				log.error("E52176 : Unable to register UnlinkedWithoutResponseHandler with scheduler: " + e.getMessage());
				throw new InitializationException("Unable to register UnlinkedWithoutResponseHandler with scheduler: " +e.getMessage());
			}			
		}
	}
		
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The whole collection is loaded before the loop, and its size is logged as the run's
		// workload.
		Collection<ValidESLBarcode> labels = PLDBManager.getSingletonX().getAllUnlinkedFailedLabels();
		
		log.info("L52177 : Executing UnlinkedWithoutResponseHandler for " + labels.size() + " labels.");
		for (ValidESLBarcode label : labels) {
			try {
				// The cast picks the unlink overload whose sixth parameter is an Integer. An
				// invalid barcode is skipped so the other labels still get processed. Any other
				// exception leaves the remaining labels unprocessed in this run.
				PricerLabelServiceImpl.getSingleton().unlink(label.getBarcode(), null, null, null, false, (Integer)null, false);
			} catch (InvalidBarcodeException e) {
				//Ignore
			}
		}
	}	
	
}
