/*
 * Validates changes to SHOW_VIEW_SMARTTAG_ENABLE; other parameters pass. Enabling it requires the
 * stored STORE_KEY_CODE to be at most four characters. Disabling it is refused while any scheduled
 * job of type "ShowViewSmartTag" exists.
 */
package se.tortevio.util;

import java.util.List;

import se.tortevio.Remote.RemoteScheduledJob;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.job.scheduler.JobSchedulerImpl;
import se.tortevio.serverapi.exception.SystemParameterValidationException;

public class KeyCodeSystemParameterValidator implements SystemParameterValidator {
    @Override
    public void validate(SystemParameters systemParameters, String value) throws SystemParameterValidationException {
        if (systemParameters != SystemParameters.SHOW_VIEW_SMARTTAG_ENABLE) {
            return;
        }
        boolean keyCodeEnabled = Boolean.parseBoolean(value);
        if (keyCodeEnabled) {
            String keyCode = PricerApplicationContextHolder.getBean(SystemParameterInternal.class)
                    .getString(SystemParameters.STORE_KEY_CODE);
            // The check uses the key code already stored, not the value being set; for example, a
            // stored five-character code blocks enabling.
            if (keyCode.length() > 4) {
                throw new SystemParameterValidationException("SystemParameters.validation.error.keycodelength");
            }
        } else {
            // Jobs come from the scheduler singleton, so every scheduled job is checked, not just
            // those of this store.
            List<RemoteScheduledJob> jobs = JobSchedulerImpl.getSingleton().getAllScheduledJobs();
            for (RemoteScheduledJob job : jobs) {
                if ("ShowViewSmartTag".equals(job.getType())) {
                    throw new SystemParameterValidationException("SystemParameters.validation.error.keycodejobexists");
                }
            }
        }

    }
}
