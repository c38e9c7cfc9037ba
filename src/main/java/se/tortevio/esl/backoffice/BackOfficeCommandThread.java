/*
 * Runs one background loop in which each semaphore permit triggers one call to the back office
 * service's process method. Permits are added in bulk at startup and one at a time per
 * notification. The remaining permit count is published as the queue length, and an in-progress
 * flag is set around each run.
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

@Component("BackOfficeCommandThread")
/**
 * Polls the backoffice update queue and processes it when a notification happens
 *
 */
class BackOfficeCommandThread extends Thread {
	private final static Logger log = LogManager.getLogger(BackOfficeCommandThread.class);

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private ServerStatusServiceInternal serverStatusService;

	private Semaphore semaphore;

	public BackOfficeCommandThread() {
		super("BackOfficeCmdThread");
		// The semaphore starts with no permits, so the loop blocks until permits are released.
		this.semaphore = new Semaphore(0);
		this.setPriority(Thread.MIN_PRIORITY + 1);
	}

	public void initSemaphore(int permits){
		semaphore.release(permits);
		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, semaphore.availablePermits());
	}

	public void releaseSemaphore(){
		semaphore.release();
		serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, semaphore.availablePermits());
	}

	@Override
	public void run() {
		while (true) {
			try {
				semaphore.acquire();
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.QUEUE_LENGTH, semaphore.availablePermits());
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, true);
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_PROCESS_START_TIME, System.currentTimeMillis());
				// The service bean is looked up from the context on every run rather than
				// injected.
				BackOfficeServiceInternal backOfficeService = applicationContext.getBean(BackOfficeServiceInternal.class);
				backOfficeService.process();
			} catch (InterruptedException ex) {
				// Interrupted by stopThread, end the thread
				return;
			} catch (RuntimeException e) {
				log.error("L52612 : Backoffice command thread failed.", e);
			} finally {
				serverStatusService.setValue(ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS, false);
			}
		}
	}

	@PreDestroy
	public void stopThread() {
		// If this interrupt arrives during a run and the flag is still set afterwards, the next
		// acquire throws at once and the thread ends.
		interrupt();
		return;
	}
}
