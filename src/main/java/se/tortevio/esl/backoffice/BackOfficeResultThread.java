/*
 * Background thread that runs BackOfficeResultService.process at most once every five seconds, and
 * only after a request has been signalled through processResponses. Signals are counted in a
 * semaphore, and several signals that arrive between passes collapse into a single pass.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.Semaphore;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Component("BackOfficeResultThread")
class BackOfficeResultThread extends Thread {
    private static final Logger log = LogManager.getLogger(BackOfficeResultThread.class);

    /**
     * Starts with one permit, so the first pass runs after the first five-second sleep even
     * without a signal.
     */
    private Semaphore semaphore = new Semaphore(1);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    public BackOfficeResultThread() {
        super("BackofficeResultThread");
        this.setPriority(Thread.MIN_PRIORITY + 1);
    }

    @Override
    public void run() {

        while (true) {
            try {
                Thread.sleep(5000);
                semaphore.acquire();
                // Draining discards the extra signals, so the queue length published next is
                // always 0.
                semaphore.drainPermits();
                serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_QUEUE_LENGTH, semaphore.availablePermits());
                serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_IN_PROGRESS, true);

                // Looked up from the context at run time, because BackOfficeResultService itself
                // injects this thread.
                BackOfficeResultService backOfficeResultService = applicationContext.getBean(BackOfficeResultService.class);
                backOfficeResultService.process();
            } catch (InterruptedException e) {
                // Ready - Exit gracefully
                return;
            } catch (RuntimeException e) {
                log.error("L52687 : Backoffice command thread failed.", e);
            } finally {
                // Clears the in-progress flag after every iteration, including a failed pass or an
                // interrupt.
                serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_IN_PROGRESS, false);
            }
        }
    }

    @PreDestroy
    public void stopThread() {
        // Interrupting wakes sleep or acquire with InterruptedException, which ends the run loop.
        this.interrupt();
    }

    synchronized void processResponses() {
        // Each call adds one permit; for example, three calls during a sleep, starting from 0
        // permits, publish a queue length of 3, and the next wake performs a single pass.
        semaphore.release();
        serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.RESULT_QUEUE_LENGTH, semaphore.availablePermits());
    }
}
