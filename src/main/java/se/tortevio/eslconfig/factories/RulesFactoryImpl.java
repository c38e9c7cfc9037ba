/*
 * Creates each rule by reflection on the first request, then hands out that same instance for the
 * class name.
 */
package se.tortevio.eslconfig.factories;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.eslconfig.rnc.Rule;

/**
 * Loads each rule class once, by its name, through the context class loader (which also sees
 * the layout jar of an installed PRC), and keeps the instance.
 */
public class RulesFactoryImpl implements RulesFactory {

	/**
	 * Static, so every factory instance shares one Rule object per class name across all callers
	 * and threads.
	 */
	private static final Map<String, Rule> cache = new ConcurrentHashMap<>();

	@Override
	public Rule getRule(String clazz) {
		// A load failure throws out of computeIfAbsent without storing anything, so a later call
		// retries the load.
		return cache.computeIfAbsent(clazz, name -> {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				return (Rule) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
				throw new PricerRuntimeException("Unable to load rule " + name + ": " + e.getMessage(), e);
			}
		});
	}
}
