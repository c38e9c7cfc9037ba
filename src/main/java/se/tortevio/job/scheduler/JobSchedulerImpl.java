/*
 * Drives a Quartz scheduler for jobs stored through ScheduledJobDAO, with run history kept through
 * ScheduledJobRecordDAO. initialize() gets the scheduler, installs the job factory, starts it and
 * then reloads every stored job through startAllJobs. startAllJobs disables one-time jobs whose
 * start has passed, cancels runs left marked as executing, and passes the rest to scheduleJob.
 * scheduleJob persists the job, replaces its Quartz trigger and stores the next fire time.
 * stopScheduledJob closes a run by clearing the executing flag, writing a history record and
 * raising an alert on failure. Database work is bracketed by the base class's
 * requireTransaction/endTransaction and releaseEntityManager.
 */
package se.tortevio.job.scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.scheduler.frequency.ScheduledJobOnce;
import se.tortevio.job.scheduler.jpa.ScheduledJob;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord;
import se.tortevio.job.scheduler.jpa.ScheduledJobRecord.Status;
import se.tortevio.job.scheduler.jpa.dao.ScheduledJobDAO;
import se.tortevio.job.scheduler.jpa.dao.ScheduledJobRecordDAO;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerNoResultException;
import se.tortevio.quartz.SchedulerStore;
import se.tortevio.quartz.Schedulers;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("JobScheduler")
public class JobSchedulerImpl extends TransactionBaseImpl implements JobSchedulerInternal {

	private final static Logger log = LogManager.getLogger(JobSchedulerImpl.class);
	private Scheduler scheduler;
    
	private ScheduledJobDAO scheduledJobDAO;
	private ScheduledJobRecordDAO scheduledJobRecordDAO;
	private SchedulerStore schedulerStore;
	private ScheduledJobFactory pricerScheduledJobFactory;
	private ServerAlertServiceInternal alertService;

	@Autowired
	public JobSchedulerImpl(ScheduledJobDAO scheduledJobDAO,
			ScheduledJobRecordDAO scheduledJobRecordDAO,
			SchedulerStore schedulerStore, ScheduledJobFactory pricerScheduledJobFactory,
			ServerAlertServiceInternal alertService) {
		super();
		this.scheduledJobDAO = scheduledJobDAO;
		this.scheduledJobRecordDAO = scheduledJobRecordDAO;
		this.schedulerStore = schedulerStore;
		this.pricerScheduledJobFactory = pricerScheduledJobFactory;
		this.alertService = alertService;
	}

	/**
	 * Looks the bean up in the application context holder, for callers that do not get it by
	 * injection.
	 */
	public static JobSchedulerInternal getSingleton() {
		return PricerApplicationContextHolder.getBean(JobSchedulerInternal.class);
	}

	@Override
	public void initialize() throws InitializationException {
		try {
			// The scheduler field must be set before startAllJobs runs, because scheduleJob uses
			// it.
			scheduler = schedulerStore.getScheduler(Schedulers.Job);
			// The factory is set before start() so that every job Quartz fires is built by
			// pricerScheduledJobFactory.
			scheduler.setJobFactory(pricerScheduledJobFactory);
			scheduler.start();
			startAllJobs();
		} catch (SchedulerException e) {
			log.debug("L44431 : Exception while initializing Job service.", e);					
			throw new InitializationException("Exception while initializing Job service.", e);
		}
		// The hook is registered only when initialization succeeded, because the catch above
		// rethrows.
		Runtime.getRuntime().addShutdownHook(
				new Thread() {
					public void run() {
						try {
							shutdown();  
						} catch (SchedulerException e) {
							log.warn("W70184 : Job scheduler shutdown failed", e);
						}
					}
				}
		);
	}

	@Override
	public void shutdown() throws SchedulerException {
		 boolean waitForJobsToComplete = false;

		 // Passing false means Quartz does not wait for running jobs before shutting down.
		 scheduler.shutdown(waitForJobsToComplete);
	}	

	public boolean scheduleJob(RemoteScheduledJob remoteScheduledJob) throws SchedulerException {
		ScheduledJob scheduledJob = ScheduledJob.getScheduledJob(remoteScheduledJob);
		// Only a job that has an id can already be stored. If the stored copy is executing,
		// rescheduling is refused and false is returned. An id with no stored row raises
		// PricerNoResultException, which is ignored, so the job is treated as new.
		if(scheduledJob.getId() != null){
			try{
				RemoteScheduledJob existingJob = getScheduledJob(scheduledJob.getId());
				if(existingJob.isExecuting()){
					return false;
				}				
			}catch(PricerNoResultException e){}
		}
		
		mergeScheduledJob(scheduledJob);
		Trigger trigger = scheduledJob.getTrigger();
		
		// Any trigger with the same key is removed first, so rescheduling replaces the old
		// schedule instead of adding a second one.
		if(scheduler.checkExists(trigger.getKey())){
			scheduler.unscheduleJob(trigger.getKey());
		}
		
		Date nextRun=null;
		// A disabled job is only unscheduled, and its nextRun is stored as null.
		if(scheduledJob.isEnabled()){
			Class jobClass = scheduledJob.getJobType().getJobClass();
			JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(scheduledJob.getId().toString()).build();
			// The job data map carries the ScheduledJob entity to the job instance that Quartz
			// creates.
			jobDetail.getJobDataMap().put("scheduledJob", scheduledJob);
			scheduler.scheduleJob(jobDetail, trigger);
			nextRun = trigger.getFireTimeAfter(new Date());
		}
		
		scheduledJob.setNextRun(nextRun);
		scheduledJob.setStartDate(trigger.getStartTime());
		
		// The second merge persists the nextRun and the start date taken from the trigger.
		mergeScheduledJob(scheduledJob);
		
		return true;
	}

	/**
	 * Builds one description for each SchedulableJobType by instantiating it through the factory.
	 * A type that fails to instantiate is logged and left out, so the list can be shorter than the
	 * enum.
	 */
	public List<RemoteSchedulableJob> getAllSchedulableJobs() throws Exception{

		List<RemoteSchedulableJob> schedulableJobs = new ArrayList<RemoteSchedulableJob>();
		for(SchedulableJobType job : SchedulableJobType.values()){					
			try{
				SchedulableJob jobInstance = pricerScheduledJobFactory.newJob(job.getJobClass());
				schedulableJobs.add(new RemoteSchedulableJob(job.toString(), jobInstance.hasDuration(), jobInstance.getExtraParameters()));
			}catch(IllegalAccessException | InstantiationException e){
				log.error("E70183 : Exception occurred when trying to create job "+job, e);
			}
		}
		return schedulableJobs;
	}
	
	@Override
	public List<RemoteScheduledJob> getAllScheduledJobs() {

		List<RemoteScheduledJob> remoteScheduledJobs = new ArrayList<RemoteScheduledJob>();
		try{
			for(ScheduledJob scheduledJob : scheduledJobDAO.getAll()){
				remoteScheduledJobs.add(scheduledJob.getRemoteObject());
			}
		}
		finally{
			// Runs in finally, so the entity manager is released even when the DAO throws.
			releaseEntityManager();
		}
		return remoteScheduledJobs;
	}

	@Override
	public RemoteScheduledJob getScheduledJob(int scheduledJobId) throws PricerNoResultException{
		try{
			// PricerNoResultException propagates to the caller, and scheduleJob relies on it to
			// detect an id with no stored row.
			return scheduledJobDAO.find(scheduledJobId, true).getRemoteObject();
		}finally{
			releaseEntityManager();
		}
	}

	@Override
	public void removeScheduledJob(int scheduledJobId) throws SchedulerException {
		try {
			// The Quartz trigger is removed before the database row. A null result or
			// PricerNoResultException returns with nothing changed. endTransaction still runs in
			// finally on every path.
			requireTransaction();
			ScheduledJob jobToRemove = scheduledJobDAO.find(scheduledJobId, false);
			if(jobToRemove==null){
				return;
			}
			Trigger trigger = jobToRemove.getTrigger();
			if(scheduler.checkExists(trigger.getKey())){
				scheduler.unscheduleJob(trigger.getKey());
			}
			
			scheduledJobDAO.remove(jobToRemove);
		} catch (PricerNoResultException e) {			
			log.warn("W70207 : Failed to remove ScheduledJob id "+scheduledJobId+", the id doesn't seem to exist");
			return;
		} catch (PricerDBException e) {
			log.error("E70182 : Exception occurred when trying to remove job id "+scheduledJobId);
		} finally {
			endTransaction();
		}		
	}

	@Override
	public void runJobImmediately(int scheduledJobId) throws SchedulerException {
		ScheduledJob job=null;
		try {
			job = scheduledJobDAO.find(scheduledJobId, false);
		} catch (PricerNoResultException e) {
			log.warn("L45271 : Failed to run ScheduledJob with id {}, the id doesn't seem to exist", scheduledJobId);
		}
		
		if(job!=null){
			JobKey jobKey = job.getTrigger().getJobKey();
			scheduler.triggerJob(jobKey);
		}
	}
	
	/**
	 * Opens and ends its own transaction around the single record merge.
	 */
	private void addRecordToHistory(ScheduledJobRecord scheduledJobRecord) {
		try {
			requireTransaction();
			scheduledJobRecordDAO.merge(scheduledJobRecord);
		} finally {
			endTransaction();
		}
	}

	/**
	 * The cutoff is the current time minus thresholdInDays; for example, 30 removes records dated
	 * more than 30 days ago. A failure on one record is logged, and the loop continues with the
	 * next.
	 */
	public void removeOldHistoryRecords(int thresholdInDays){
		try {
			requireTransaction();
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -thresholdInDays);
			
			List<ScheduledJobRecord> oldRecords = scheduledJobRecordDAO.getAllRecordsBeforeDate(calendar.getTime());
			for(ScheduledJobRecord oldRecord : oldRecords){
				
				try {
					scheduledJobRecordDAO.remove(oldRecord);
				} catch (PricerDBException e) {
					log.error("E70181 : Exception occurred when trying to remove old history records");
				}				
			}	
		} finally {
			endTransaction();
		}		
	}

	/**
	 * Builds one remote record per stored history record. The job name is looked up by id and
	 * stays null when that job no longer exists.
	 */
	@Override
	public List<RemoteScheduledJobRecord> getScheduledJobHistory() {		
				
		List<RemoteScheduledJobRecord> remoteScheduledJobRecords = new ArrayList<RemoteScheduledJobRecord>();
		String scheduledJobName;
		ScheduledJob scheduledJob;
		
		try {
			requireTransaction();
			for(ScheduledJobRecord scheduledJobRecord : scheduledJobRecordDAO.getAll()){							
				scheduledJobName=null;
				try{				
					scheduledJob = scheduledJobDAO.find(scheduledJobRecord.getScheduledJobId(), false);
					if(scheduledJob!=null){						
						scheduledJobName = scheduledJob.getName();					
					}
				}catch(PricerNoResultException e){}
				remoteScheduledJobRecords.add(new RemoteScheduledJobRecord(scheduledJobRecord.getScheduledJobId(), scheduledJobName, scheduledJobRecord.getJobType(), scheduledJobRecord.getStartDate(), scheduledJobRecord.getEndDate(), scheduledJobRecord.getStatus().toString()));		
			}			
		} finally {
			endTransaction();
			releaseEntityManager();
		}

		return remoteScheduledJobRecords;
	}
	
	/**
	 * Checks the persisted executing flag of each stored job of this type, not Quartz's own state.
	 */
	public boolean isJobTypeRunning(SchedulableJobType jobType){		
		try{
			for(ScheduledJob scheduledJob : scheduledJobDAO.getAllWithMatchingType(jobType)){
				if(scheduledJob.isExecuting()){
					return true;
				}
			}
			return false;
		} finally{
			releaseEntityManager();
		}		
	}

	/**
	 * Writes the id returned by merge back into the caller's object. If that id differs from the
	 * one the object had, the row under the old id is removed, so one row remains per job. For
	 * example, oldId 7 merged as 12 leaves the object at 12 and deletes row 7.
	 */
	public void mergeScheduledJob(ScheduledJob scheduledJob) {
		try{
			requireTransaction();
			Integer oldId = scheduledJob.getId();
			Integer newId = scheduledJobDAO.merge(scheduledJob).getId();
			scheduledJob.setId(newId);
			if(oldId != null && !oldId.equals(newId)){
				try {
					scheduledJobDAO.remove(scheduledJobDAO.find(oldId, true));
				} catch (PricerDBException e) {
					log.error("E70180 : Exception occurred when trying to remove job id "+oldId);
				}
			}
		}
		finally{
			endTransaction();
			releaseEntityManager();
		}
	}

	@Override
	public void stopScheduledJob(int scheduledJobId, Status status) {
		try {
			requireTransaction();
			ScheduledJob scheduledJob = scheduledJobDAO.find(scheduledJobId, false);				
			scheduledJob.setExecuting(false);
			scheduledJobDAO.merge(scheduledJob);

			ScheduledJobRecord scheduledJobRecord = new ScheduledJobRecord(scheduledJob.getId(), scheduledJob.getJobType(), scheduledJob.getLastRun(), new Date(), status);						
			addRecordToHistory(scheduledJobRecord);
			
			log.info("I70178 : Finished execution of " + scheduledJob.getJobType() + ", with status " + status);
			if(status == Status.FAILED){
				alertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.ScheduledJob, true, "alert.message.scheduledJob", scheduledJob.getName()));
			}
		} catch (PricerNoResultException e) {
			log.warn("L44975 : Failed to stop running scheduled job", e);
		} finally {
			endTransaction();
		}
	}
	
	/**
	 * Iterates a list built by getAllScheduledJobs before any job in it is changed.
	 */
	private void startAllJobs() throws SchedulerException {
		for (RemoteScheduledJob remoteScheduledJob : getAllScheduledJobs()) {
			ScheduledJob scheduledJob = ScheduledJob.getScheduledJob(remoteScheduledJob);
			
			// An enabled one-time job whose start date is already past is disabled and persisted
			// instead of scheduled, so it gets no Quartz trigger.
			if(scheduledJob instanceof ScheduledJobOnce
				&& scheduledJob.isEnabled()
				&& scheduledJob.getStartDate().getTime() < (new Date()).getTime()) {
				
				log.warn("L45068 : Missed scheduled execution time for job '" + scheduledJob.getName() + "'. (Was scheduled for "+ scheduledJob.getStartDate() +")");
				scheduledJob.setEnabled(false);
				mergeScheduledJob(scheduledJob);
			}
			else {
				// An executing flag found at startup is treated as an interrupted run. safeCleanup
				// is called on a fresh job instance, the flag is cleared, and a CANCELED record is
				// written from the last run to now.
				if (scheduledJob.isExecuting()) {	

					SchedulableJob canceledJob = pricerScheduledJobFactory.newJob(scheduledJob.getJobType().getJobClass());
					canceledJob.safeCleanup(scheduledJob.getId(), scheduledJob.getExtraParameters());

					scheduledJob.setExecuting(false);
					mergeScheduledJob(scheduledJob);
					
					ScheduledJobRecord.Status status = ScheduledJobRecord.Status.CANCELED;
					ScheduledJobRecord scheduledJobRecord = new ScheduledJobRecord(scheduledJob.getId(), scheduledJob.getJobType(), scheduledJob.getLastRun(), new Date(), Status.CANCELED);						
					addRecordToHistory(scheduledJobRecord);
					
					log.info("I70186 : Finished execution of " + scheduledJob.getJobType() + ", with status " + status);
				}
				
				// By this point any executing flag has been cleared and merged. Without that,
				// scheduleJob would find the stored job still executing, return false, and leave
				// it unscheduled.
				scheduleJob(scheduledJob.getRemoteObject());
			}
		}
	}
}
