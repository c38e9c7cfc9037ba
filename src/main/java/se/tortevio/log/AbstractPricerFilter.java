/*
 * Gives Log4j filter plug-ins a shared base with a level field next to the inherited match
 * results.
 */
package se.tortevio.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Base of the log filter plug-ins: holds the level set in the configuration next to onMatch and
 * onMismatch. Subclasses decide in filter(LogEvent).
 */
public abstract class AbstractPricerFilter extends AbstractFilter {

	/**
	 * Left null by the constructor; this class never reads it.
	 */
	protected Level level;

	protected AbstractPricerFilter(Filter.Result onMatch, Filter.Result onMismatch) {
		super(onMatch, onMismatch);
	}
}
