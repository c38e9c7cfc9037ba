/*
 * Refuses to set ACK_REQUIRED_FOR_UNLINK to false while the stored ESL_SECURITY_LEVEL is above
 * zero; any other parameter passes without checks.
 */
package se.tortevio.util;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.serverapi.exception.SystemParameterValidationException;

public class AckRequiredForUnlinkSystemParameterValidator implements SystemParameterValidator {

    @Override
    public void validate(SystemParameters systemParameters, String value) throws SystemParameterValidationException {
        if (systemParameters != SystemParameters.ACK_REQUIRED_FOR_UNLINK) {
            return;
        }
        // Any value other than "true", in any case, parses as false, so "yes" or null also counts
        // as turning acknowledgement off and is checked.
        boolean ackRequired = Boolean.parseBoolean(value);
        if (!ackRequired && PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.ESL_SECURITY_LEVEL) > 0) {
            throw new SystemParameterValidationException("SystemParameters.validation.error.highsecuritylevel");
        }

    }
}
