/*
 * Scheduled job that purges the database through the backup manager when its type parameter
 * selects overlay. getExtraParameters offers that single type as a choice, keyed by the same
 * constant that executeJob compares against. The job has no duration.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.dbaccess.DBBackupManager;
import se.tortevio.job.SchedulableJob;

@Component(value="PurgeData")
public class PurgeData extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(PurgeData.class);
	
	public static final String PARAMETER_KEY_TYPE = "TYPE";
    public final static String PARAMETER_KEY_TYPE_VALUE_OVERLAY = "OVERLAY";
	
    @Autowired
    private DBBackupManager dbBackupManager;
    
	@Override
	public boolean hasDuration() {
		return false;
	}
	
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// The map key is the stored value the job compares, and the second string is its display
		// text.
		values.put(PARAMETER_KEY_TYPE_VALUE_OVERLAY, "Overlay");
		// The parameter is created with false, unlike the free-text parameters of other jobs.
		return new ArrayList<RemoteSchedulableJob.ExtraParameter>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_TYPE,
				false, values)));
	}

	@Override
	public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMin, Map<String, String> extraParameters) {
		try {
            // Any other type value returns OK without purging. A missing TYPE entry makes get
            // return null, the equals call then throws, and the catch turns that into FAILED.
            if (extraParameters.get(PARAMETER_KEY_TYPE).equals(PARAMETER_KEY_TYPE_VALUE_OVERLAY)) {
                dbBackupManager.purgeDatabase();
            }
		} catch (Exception e) {
			log.error("E70158 : Error in PurgeData job", e);
			return ExecuteJobStatus.FAILED;
		}
		return ExecuteJobStatus.OK;
	}

}
