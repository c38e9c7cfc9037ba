/*
 * Supplies the global parameters as a name-to-value map and as a list of their names.
 */
package se.tortevio.eslconfig.factories;

import java.util.List;
import java.util.Map;

/**
 * The global parameters (name to value) that rules and conversions read.
 */
public interface GlobalParameterFactory {

	Map<String, String> getGlobalParameterMap();

	List<String> getGlobalParameterNames();
}
