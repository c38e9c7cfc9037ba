/*
 * Spring bean holding a fixed-size pool of worker threads.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * The pool that runs back-office work that may run in parallel, one thread per processor.
 */
@Component
public class BackOfficeThreadPoolExecutor extends ThreadPoolExecutor {

	public BackOfficeThreadPoolExecutor() {
		// The processor count is read once, at construction. Core size equals maximum size and the
		// queue is unbounded, so extra tasks wait in the queue instead of adding threads.
		super(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
	}
}
