/*
 * Callback that reports only success or failure, with no result or cause.
 */
package se.tortevio.util;

/**
 * Told once when asynchronous work that a job started has finished.
 */
public interface AsyncJobDoneNotifier {

	enum DoneState {
		OK,
		FAIL
	}

	void done(DoneState state);
}
