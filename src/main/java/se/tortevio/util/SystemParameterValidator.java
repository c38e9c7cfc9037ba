/*
 * Rejects a value by throwing SystemParameterValidationException, and receives the current
 * SystemParameters alongside the proposed string.
 */
package se.tortevio.util;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.serverapi.exception.SystemParameterValidationException;

/**
 * Checks a new value of a system parameter before it is stored.
 */
public interface SystemParameterValidator {

    void validate(SystemParameters systemParameters, String value) throws SystemParameterValidationException;
}
