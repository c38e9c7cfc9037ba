/*
 * Pairs a fixed thread pool with a semaphore holding one permit per thread. executeWorker takes a
 * permit before submitting, and each worker releases it when it finishes, so submissions never
 * outrun the threads.
 */
package se.tortevio.commons.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

/**
 * Base for classes that hand work to a fixed pool of named worker threads. A caller waits in
 * executeWorker until a worker is free, so work not yet handed over stays in the caller's own
 * (priority) queue.
 */
public abstract class PricerThreadPoolUsage {

	private final ExecutorService executor;
	private final Semaphore freeWorkers;

	protected PricerThreadPoolUsage(String threadName, int numberOfThreads, int threadPriority) {
		AtomicInteger count = new AtomicInteger();
		// Threads are named threadName-1, threadName-2 and so on by a shared counter. They are
		// daemons, so they never keep the JVM alive.
		executor = Executors.newFixedThreadPool(numberOfThreads, r -> {
			Thread t = new Thread(r, threadName + "-" + count.incrementAndGet());
			t.setPriority(threadPriority);
			t.setDaemon(true);
			return t;
		});
		// One permit per thread, so the executor never holds more tasks than it has threads.
		freeWorkers = new Semaphore(numberOfThreads);
	}

	protected void executeWorker(Runnable worker) throws InterruptedException {
		// Blocks until a worker is free. An interrupt here throws before anything is submitted.
		freeWorkers.acquire();
		try {
			executor.execute(() -> {
				try {
					worker.run();
				} finally {
					// Released in finally, so a worker that throws still frees its slot.
					freeWorkers.release();
				}
			});
		} catch (RuntimeException e) {
			// If execute rejects the task, for example after shutdownPool, the permit is returned
			// before rethrowing.
			freeWorkers.release();
			throw e;
		}
	}

	@PreDestroy
	public void shutdownPool() {
		// shutdownNow interrupts running workers and drops tasks that have not started.
		executor.shutdownNow();
	}
}
