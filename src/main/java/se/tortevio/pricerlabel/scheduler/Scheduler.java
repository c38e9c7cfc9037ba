/*
 * Process-wide singleton that runs schedulable tasks on one shared Timer. Each schedule call first
 * cancels and forgets any earlier wrapper for the same task, then gets a fresh wrapper from the
 * factory and hands it to the timer. The order matters because a cancelled TimerTask cannot be
 * scheduled again.
 */
package se.tortevio.pricerlabel.scheduler;

import java.util.Timer;

public final class Scheduler {

    private final static Scheduler scheduler;
    /**
     * One-shot scheduling uses this count, so the task runs once and the wrapper cancels itself on
     * the next firing.
     */
    private final static int DEFAULT_NO_OF_TIMES = 1;

    static {
        scheduler = new Scheduler();
    }

    private final ScheduleTaskFactory factory;
    private final Timer timer;

    private Scheduler() {
        timer = new Timer();
        factory = new ScheduleTaskFactory();
    }

    public static Scheduler getSingleton() {
        return scheduler;
    }

    public void schedule (ISchedulableTask task, long delay) {
        cancel(task);
        ScheduleTask task1 = factory.getScheduleTask(task, DEFAULT_NO_OF_TIMES);
        timer.schedule(task1, delay);
    }

    public void schedule(ISchedulableTask task, long delay, long period, int noOfTimes) {
        cancel(task);
        ScheduleTask task1 = factory.getScheduleTask(task, noOfTimes);
        timer.schedule(task1, delay, period);
    }

    public void cancel(ISchedulableTask task){
        // If no wrapper exists yet, one is created only to be cancelled and removed at once.
        // Cancelling a task that was never scheduled therefore leaves the factory unchanged.
        ScheduleTask task1 = factory.getScheduleTask(task, DEFAULT_NO_OF_TIMES);
        task1.cancel();
        removeTask(task);
    }

    private void removeTask(ISchedulableTask task) {
        factory.removeTask(task);
    }

}
