/*
 * Answers transmission shortcuts from the numeric UPDATE_SUCCESS system parameter. The
 * SystemParameterInternal bean is fetched from the application context on every call. Mode 2 skips
 * transmission entirely. Mode 1 ignores NACKs, and modes above 1 with the zero-times flag use zero
 * times. In both of those cases the label types listed in UPDATE_SUCCESS_IGNORE_FOR_1 are
 * excluded.
 */
package se.tortevio.esl.util;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;

public class TransmissionSpeedEnhancements {

    public static boolean ignoreTransmission() {
        return PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.UPDATE_SUCCESS) == 2;
    }

    public static boolean ignoreNack(int plType) {
        SystemParameterInternal sp = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        if (sp.getInt(SystemParameters.UPDATE_SUCCESS) == 1) {
            String ignored = sp.getString(SystemParameters.UPDATE_SUCCESS_IGNORE_FOR_1);
            // A substring test on the text list: with the list "12", both plType 1 and plType 12
            // count as listed and return false.
            return !ignored.contains(Integer.toString(plType));
        }
        return false;
    }

    public static boolean useZeroTimes(int plType) {
        SystemParameterInternal sp = PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
        // The flag is read only when the mode is above 1, and this check reuses the exclusion list
        // named for mode 1.
        if (sp.getInt(SystemParameters.UPDATE_SUCCESS) > 1
                && sp.getBoolean(SystemParameters.UPDATE_SUCCESS_USE_ZERO_TIMES)) {
            String ignored = sp.getString(SystemParameters.UPDATE_SUCCESS_IGNORE_FOR_1);
            return !ignored.contains(Integer.toString(plType));
        }
        return false;
    }

}
