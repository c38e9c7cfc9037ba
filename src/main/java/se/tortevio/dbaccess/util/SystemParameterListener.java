/*
 * Callback that receives the parameter key and its new value as a string.
 */
package se.tortevio.dbaccess.util;

import se.tortevio.basesupport.util.SystemParameters;

/**
 * Told of a new value after SystemParameterInternal.setSystemParameter has stored it.
 */
public interface SystemParameterListener {

	public void systemParameterUpdated(SystemParameters sp, String value);

}
