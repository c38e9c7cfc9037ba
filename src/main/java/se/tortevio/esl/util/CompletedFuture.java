/*
 * A Future that is already done, holding the value given at construction.
 */
package se.tortevio.esl.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that holds its value from the start.
 */
public class CompletedFuture<T> implements Future<T> {
	private final T value;

	public CompletedFuture(T value) {
		this.value = value;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Nothing runs, so there is nothing to cancel and isCancelled stays false.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public T get(long timeout, TimeUnit unit) {
		// Never blocks, so the timeout is ignored.
		return value;
	}
}
