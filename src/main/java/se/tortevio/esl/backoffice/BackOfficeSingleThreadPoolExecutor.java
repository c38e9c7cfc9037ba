/*
 * Spring bean that is a ThreadPoolExecutor with exactly one worker thread.
 */
package se.tortevio.esl.backoffice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * One worker thread, so sequential back-office entries run in submission order.
 */
@Component
public class BackOfficeSingleThreadPoolExecutor extends ThreadPoolExecutor {

	public BackOfficeSingleThreadPoolExecutor() {
		// Core and maximum size are both 1, with an unbounded LinkedBlockingQueue. Extra tasks
		// wait in FIFO order instead of being rejected.
		super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
	}
}
