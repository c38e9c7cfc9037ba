/*
 * Looks up a Rule instance from its configured class name.
 */
package se.tortevio.eslconfig.factories;

import se.tortevio.eslconfig.rnc.Rule;

/**
 * Gives the rule named by a class name of the label configuration.
 */
public interface RulesFactory {

	Rule getRule(String clazz);
}
