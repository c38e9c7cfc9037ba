/*
 * Keeps one timer task wrapper per schedulable task, keyed by the task object itself. Later
 * lookups for the same task return the same wrapper until it is removed.
 */
package se.tortevio.pricerlabel.scheduler;

import java.util.HashMap;

public class ScheduleTaskFactory {
    private final HashMap<ISchedulableTask, ScheduleTask> map;

    public ScheduleTaskFactory()
    {
        map = new HashMap<ISchedulableTask, ScheduleTask>();
    }

    public ScheduleTask getScheduleTask(ISchedulableTask task, int noOfTimes)
    {
        // An existing wrapper is returned as it is, so noOfTimes only takes effect when a new
        // wrapper is created here.
        ScheduleTask task1 = map.get(task);
        if(task1 == null)
        {
            task1 = new ScheduleTask(task, noOfTimes);
            map.put(task, task1);
        }
        return task1;
    }

    public void removeTask(ISchedulableTask task)
    {
        map.remove(task);
    }

}
