/*
 * Extends the public service with reads by key, with and without a default, with writes, and with
 * bulk access to the global parameters.
 */
package se.tortevio.global;

import java.util.List;

import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

public interface ServerPropertyServiceInternal extends ServerPropertyService {

	String getProperty(String key);

	String getProperty(String key, String defaultValue);

	Object setProperty(String key, String value);

	List<GlobalParameter> getAllGlobalParameters();

	/**
	 * May reject the given list with ApiConstraintViolationException.
	 */
	void setGlobalParameters(List<GlobalParameter> globalParameters) throws ApiConstraintViolationException;
}
