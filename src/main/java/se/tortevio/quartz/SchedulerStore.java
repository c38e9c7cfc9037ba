/*
 * Looks up a Quartz Scheduler by a Schedulers key.
 */
package se.tortevio.quartz;

import org.quartz.Scheduler;

public interface SchedulerStore {

	Scheduler getScheduler(Schedulers scheduler);
}
