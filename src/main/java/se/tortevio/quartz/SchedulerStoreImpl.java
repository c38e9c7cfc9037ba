/*
 * Builds Quartz schedulers from the property file tied to each Schedulers constant and starts all
 * of them once Spring has constructed this bean. Each getScheduler call makes a fresh
 * StdSchedulerFactory and initializes it from the constant's file. Quartz then returns the
 * scheduler already registered under the name set in that file, so jobs calling getScheduler later
 * reach the instance that init started.
 */
package se.tortevio.quartz;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;

@Component("SchedulerStore")
public class SchedulerStoreImpl implements SchedulerStore {

    private static final Logger log = LogManager.getLogger(SchedulerStoreImpl.class);


    /**
     * Schedulers are started in enum order. The first failure throws and aborts bean creation,
     * which leaves the later schedulers unstarted.
     */
    @PostConstruct
    public void init() {
    	Schedulers[] schedulers = Schedulers.values();
        for (Schedulers sch : schedulers) {
        	Scheduler scheduler = getScheduler(sch);
			try {
				scheduler.start();
			} catch (SchedulerException e) {
				log.error("L65268 : Unable to start scheduler. Scheduler: " + sch + " Message: " + e.getMessage());
				throw new PricerRuntimeException("Unable to start scheduler. Scheduler: " + sch + " Message: " + e.getMessage(),e);
			}
		}
    }
    
	/**
	 * A SchedulerException from reading the file or creating the scheduler is logged and rethrown
	 * unchecked, with the original kept as cause.
	 */
	@Override
	public Scheduler getScheduler(Schedulers scheduler) {
		
		try {
			StdSchedulerFactory sf = new StdSchedulerFactory();
			sf.initialize(scheduler.getPropertyFile());
			return sf.getScheduler();

		} catch (SchedulerException e) {
			log.error("L65267 : Unable to get scheduler, unable to schedule job. Scheduler: " + scheduler + " Message: " + e.getMessage());
			throw new PricerRuntimeException("Unable to get scheduler, unable to schedule job. Scheduler: " + scheduler + " Message: " + e.getMessage(),e);
		} 
	}
}
