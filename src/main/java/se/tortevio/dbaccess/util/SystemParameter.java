/*
 * Reads all system parameters keyed by SystemParameters, and updates one from a string.
 */
package se.tortevio.dbaccess.util;

import java.util.Map;

import se.tortevio.basesupport.util.SystemParameters;

public interface SystemParameter {

	public Map<SystemParameters, Object> getSystemParameters();

	public void update(SystemParameters key, String newValue);

}
