/*
 * Creates each conversion by reflection on the first request, then returns that same instance for
 * the class name.
 */
package se.tortevio.eslconfig.factories;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.eslconfig.rnc.Conversion;

/**
 * Loads each conversion class once, by its name, through the context class loader (which also sees
 * the layout jar of an installed PRC), and keeps the instance.
 */
public class ConversionFactoryImpl implements ConversionFactory {

	/**
	 * Static, so all factory instances share one Conversion object per class name, used by every
	 * caller and thread.
	 */
	private static final Map<String, Conversion> cache = new ConcurrentHashMap<>();

	@Override
	public Conversion getConversion(String clazz) {
		// When loading fails, the exception leaves computeIfAbsent and nothing is stored, so the
		// next call for that name tries again.
		return cache.computeIfAbsent(clazz, name -> {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				return (Conversion) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
				throw new PricerRuntimeException("Unable to load conversion " + name + ": " + e.getMessage(), e);
			}
		});
	}
}
