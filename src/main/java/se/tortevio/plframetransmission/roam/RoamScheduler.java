package se.tortevio.plframetransmission.roam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CalendarIntervalScheduleBuilder;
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
import org.quartz.TriggerKey;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.plframetransmission.TransmissionRequestServiceInternal;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;

/**
 * Quartz job for roam sweeps. One JobDetail is fired by three triggers, and execute works out the
 * level from the key of the trigger that fired.
 */
public class RoamScheduler implements Job {

    private static final Logger log = LogManager.getLogger(RoamScheduler.class);
    //slow roam needs an anchor, so that it is run at intervals of a certain frequency.
    //it is important that it is NOT dependent on the startup time of the application.
    public final static int SLOW_ROAM_ANCHOR_DAY_OF_MONTH = 01;
    public final static int SLOW_ROAM_ANCHOR_MONTH = 01;
    public final static int SLOW_ROAM_ANCHOR_YEAR = 2016;
    /**
     * Set by createAndRegisterWithScheduler. It stays null until then, which logNextFire checks
     * for.
     */
    private static JobDetail job; // One jobDetail but several triggers

    /**
     * Creates and (important!) registers the roam job with the scheduler.
     * The job is registered with three triggers, FAST, NORMAL and SLOW.
     *
     * @throws InitializationException if the job cannot be registered
     */
    public static void createAndRegisterWithScheduler(SchedulerStore schedulerStore) throws InitializationException {
       // The intervals below are read from RoamingConfigInfo at this point. If loadConfig has not
       // run yet, its field defaults are used.
       job = JobBuilder.newJob(RoamScheduler.class).withIdentity("RoamJob").build();

        // The FAST and NORMAL triggers first fire one interval after registration, not at startup,
        // and then repeat forever.
        Trigger fastRoamingTrigger = TriggerBuilder
                .newTrigger().withIdentity(new TriggerKey(RoamLevel.FAST.name(), "roam"))
                .startAt(DateBuilder.futureDate(RoamingConfigInfo.getSingleton().getFastRoamingIntervalMin(), DateBuilder.IntervalUnit.MINUTE))
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInMinutes(RoamingConfigInfo.getSingleton().getFastRoamingIntervalMin())
                                .repeatForever())
                .build();

        Trigger normalRoamingTrigger = TriggerBuilder
                .newTrigger().withIdentity(new TriggerKey(RoamLevel.NORMAL.name(), "roam"))
                .startAt(DateBuilder.futureDate(RoamingConfigInfo.getSingleton().getNormalRoamingIntervalHours(), DateBuilder.IntervalUnit.HOUR))
                .withSchedule(
                        SimpleScheduleBuilder.simpleSchedule()
                                .withIntervalInHours(RoamingConfigInfo.getSingleton().getNormalRoamingIntervalHours())
                                .repeatForever())
                .build();

        /*If dst is in effect, a particular hour on a particular date is not necessarily well-defined.
        preserveHourOfDayAcrossDaylightSavings() keeps the slow roam at the configured hour of day. */

        Date slowRoamingAnchor = DateBuilder.dateOf(RoamingConfigInfo.getSingleton().getSlowRoamingStartHour(),
                RoamingConfigInfo.getSingleton().getSlowRoamingStartMinute(),
                0,
                RoamScheduler.SLOW_ROAM_ANCHOR_DAY_OF_MONTH,
                RoamScheduler.SLOW_ROAM_ANCHOR_MONTH,
                RoamScheduler.SLOW_ROAM_ANCHOR_YEAR);

        // Starting from a fixed anchor in the past keeps SLOW sweeps on the same days and hour
        // whenever the application starts. Do-nothing misfire handling skips the fire times that
        // passed since the anchor, instead of firing once at startup.
        Trigger slowRoamingTrigger = TriggerBuilder
                .newTrigger().withIdentity(new TriggerKey(RoamLevel.SLOW.name(), "roam"))
                .startAt(slowRoamingAnchor)
                .withSchedule(
                        CalendarIntervalScheduleBuilder
                                .calendarIntervalSchedule()
                                .withIntervalInDays(RoamingConfigInfo.getSingleton().getSlowRoamingIntervalDays())
                                .preserveHourOfDayAcrossDaylightSavings(true)    // Required or else we don't migrate passed DST.
                                .withMisfireHandlingInstructionDoNothing()).build();


        // This time is calculated separately for the log line only. The trigger does not use it.
        log.info("L45074 : Slow roam job next expected fire time: {}", calculateNextSlowRoamFireTime(slowRoamingAnchor));
        Scheduler scheduler = schedulerStore.getScheduler(Schedulers.Roam);

        Map<JobDetail, List<Trigger>> jobs = new HashMap<>();
        List<Trigger> triggers = new ArrayList<>();
        triggers.add(fastRoamingTrigger);
        triggers.add(normalRoamingTrigger);
        triggers.add(slowRoamingTrigger);
        jobs.put(job, triggers);
        
        // Register jobDetail and map of <job, triggers>
        try {
            // With replace set, a restart overwrites the stored job and triggers, so changed
            // config intervals take effect.
            scheduler.scheduleJobs(jobs, true); //replace = true overwrites a previously stored job and its triggers.
        } catch (SchedulerException e) {            
            // this must succeed or we should not start the app.
            log.error("L65891 : Unable to register RoamScheduler with scheduler: " + e.getMessage() );
            // Startup is aborted, because without the job no roam sweep would ever run.
            throw new InitializationException("Unable to register RoamScheduler with scheduler: " + e.getMessage());
        }
    }

    private static String calculateNextSlowRoamFireTime(Date slowRoamingAnchor) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Whole days since the anchor, truncated: 36 hours gives 1.
        int diffInDays = (int) ((now.getTime().getTime() - slowRoamingAnchor.getTime()) / (1000 * 60 * 60 * 24));

        java.util.Calendar next = java.util.Calendar.getInstance();
        int slowRoamingIntervalDays = RoamingConfigInfo.getSingleton().getSlowRoamingIntervalDays();
        next.add(java.util.Calendar.DATE, diffInDays % slowRoamingIntervalDays);
        next.set(java.util.Calendar.HOUR_OF_DAY, RoamingConfigInfo.getSingleton().getSlowRoamingStartHour());
        next.set(java.util.Calendar.MINUTE, RoamingConfigInfo.getSingleton().getSlowRoamingStartMinute());
        next.set(java.util.Calendar.SECOND, 0);

        // If the calculated time has already passed, it moves one interval later.
        if (next.before(now)) {
            next.add(java.util.Calendar.DATE, slowRoamingIntervalDays);
        }

        return DateUtil.getDateStringFromDate(next.getTime());
    }

    /**
     * Logs the next fire time of the roam trigger for the given level.
     * @see org.quartz.Scheduler getTriggersOfJob(JobKey jobKey)
     * @param schedulerStore store holding the roam scheduler
     * @param roamingLevel level whose trigger is logged
     */
    public static void logNextFire(SchedulerStore schedulerStore, RoamLevel roamingLevel){

        // Returns at once when debug is off, so the scheduler is never queried just to skip the
        // log.
        try {
            // Only needed for debug logging.
            if(!log.isDebugEnabled()) {
                return;
            }
            if (job != null) {
                Scheduler scheduler = schedulerStore.getScheduler(Schedulers.Roam);
                // This returns all three roam triggers. Only the one named after roamingLevel is
                // logged.
                List <? extends Trigger> triggers = scheduler.getTriggersOfJob(job.getKey());

                // Only the trigger of the requested level is logged.
                for (Trigger trigger : triggers) {
                    if(trigger.getKey().getName().equals(roamingLevel.name())) {
                        log.debug("L44364 : Next roaming sweep for type: {} at: {}", trigger.getKey().getName(), DateUtil.getDateStringIncludingMilliSecondsFromDate(trigger.getNextFireTime()));
                    }
                }
            } else {
                log.debug("L44362 : Roam scheduler not created.");
            }
        } catch (SchedulerException e) {
            log.debug("L44363 : Unable to log roam scheduler, message: " + e.getMessage(), e);
        }
    }

    /**
     * The trigger name and the "roam" group must match those used at registration, or the job
     * fails with an unhandled roam type.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        RoamLevel roamLevel;
        try {

            if(context.getTrigger().getKey().equals(new TriggerKey(RoamLevel.FAST.name(), "roam"))) {
                roamLevel = RoamLevel.FAST;
            } else if(context.getTrigger().getKey().equals(new TriggerKey(RoamLevel.NORMAL.name(), "roam"))) {
                roamLevel = RoamLevel.NORMAL;
            } else if(context.getTrigger().getKey().equals(new TriggerKey(RoamLevel.SLOW.name(), "roam"))) {
                roamLevel = RoamLevel.SLOW;
            } else {
                log.error("L65893 : Internal error, unhandled roam type.");
                throw new JobExecutionException("Internal error, unhandled roam type.", false);
            }

            // Quartz creates the job instance itself, so the service is looked up from the
            // application context each time the job fires.
            PricerApplicationContextHolder.getBean(TransmissionRequestServiceInternal.class).getRoamArbitrator().executeRoamSweep(roamLevel);
        } catch (Exception e) {
            log.warn("L67174 : Exception while executing roam sweep: " + e.getMessage(), e);
            throw new JobExecutionException( "Exception while executing roam sweep: " + e.getMessage(), e);
        }
    }

}
