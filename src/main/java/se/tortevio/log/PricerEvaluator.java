/*
 * Triggering evaluator for the log4j 1.x API that reports every logging event as a trigger.
 */
package se.tortevio.log;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;

public class PricerEvaluator implements TriggeringEventEvaluator {

	@Override
	public boolean isTriggeringEvent(LoggingEvent evt) {
		return true;
	}

}
