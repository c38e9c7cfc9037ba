/*
 * A Future that a producer completes with done; get waits on a one-count latch, and cancel is
 * refused.
 */
package se.tortevio.esl.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that whoever does the work completes with done(result).
 */
public class EslFuture<T> implements Future<T> {
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * volatile and written before countDown, so a thread released from the latch reads the value
	 * done stored.
	 */
	private volatile T result;

	public void done(T result) {
		this.result = result;
		latch.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return latch.getCount() == 0;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		latch.await();
		return result;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// await returns false when the time runs out before done is called, which becomes
		// TimeoutException.
		if (!latch.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result;
	}
}
