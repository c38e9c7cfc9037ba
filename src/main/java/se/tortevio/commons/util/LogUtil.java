/*
 * A static helper that builds the current thread's stack trace as a string.
 */
package se.tortevio.commons.util;

/**
 * Logging helpers.
 */
public final class LogUtil {

	private LogUtil() {
	}

	/**
	 * The calling thread's stack trace as text, one frame a line, without this method's frame.
	 */
	public static String getCurrentStackTrace() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// 0 is Thread.getStackTrace, 1 is this method.
		for (int i = 2; i < trace.length; i++) {
			// Each frame starts with a line separator and a tab, so the text begins with a line
			// break and can follow a log message directly.
			sb.append(System.lineSeparator()).append("\tat ").append(trace[i]);
		}
		return sb.toString();
	}
}
