/*
 * Wraps a schedulable task as a timer task that runs it at most noOfTimes times and cancels itself
 * on the next firing after that. Exceptions from the task are logged rather than rethrown, so the
 * shared Timer thread is not terminated by an uncaught exception.
 */
package se.tortevio.pricerlabel.scheduler;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScheduleTask extends TimerTask {

    private static final Logger log = LogManager.getLogger(ScheduleTask.class);

    private final ISchedulableTask task;
    private int numberOfTimesExecuted;
    private final int noOfTimes;

    public ScheduleTask(ISchedulableTask task, int noOfTimes)
    {
        this.task = task;
        this.noOfTimes = noOfTimes;
    }

    @Override
    public void run() {
        // The count is raised before the check. With noOfTimes 1, the first firing runs the task
        // and the second cancels it. With 0 or less, the first firing cancels.
        numberOfTimesExecuted++;
        if(numberOfTimesExecuted > noOfTimes) {
            cancel();
            return;
        }
        try {
            task.execute();
        } catch (Exception e) {
            log.error("E43271 : Error in excuting Scheduled Job" + e);
        }
    }

}
