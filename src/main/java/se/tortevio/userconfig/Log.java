/*
 * Static wrapper that sends outputter messages to one Log4j logger: plain messages at info, and
 * exceptions at error with their message and full stack trace.
 */
package se.tortevio.userconfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log of the outputters.
 */
public final class Log {

	private static final Logger log = LogManager.getLogger(Log.class);

	private Log() {
	}

	public static void log(String message) {
		log.info(message);
	}

	public static void logExceptionTrace(Throwable t) {
		log.error(t.getMessage(), t);
	}
}
