/*
 * Looks up a Conversion instance from the class name stored in the configuration.
 */
package se.tortevio.eslconfig.factories;

import se.tortevio.eslconfig.rnc.Conversion;

/**
 * Gives the conversion named by a class name of the label configuration.
 */
public interface ConversionFactory {

	Conversion getConversion(String clazz);
}
