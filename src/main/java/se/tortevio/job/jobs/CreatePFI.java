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
import se.tortevio.job.SchedulableJob;
import se.tortevio.systembackup.pfi.PfiBackupServiceImpl;
import se.tortevio.systembackup.pfi.PfiBackupServiceInternal;

/**
 * A scheduled job to create a PFI file containing items, links or both.
 */
@Component("CreatePFI")
public class CreatePFI extends SchedulableJob {

	private static final Logger log = LogManager.getLogger(CreatePFI.class);

	/** Parameter key used to indicate what kind of PFI file should be created. Values can be BOTH, ITEMS or LINKS. */
	public static final String PARAMETER_KEY_TYPE = "TYPE";

	/** Parameter value corresponding to creating a PFI file containing both items and links. */
	public static final String PARAMETER_KEY_TYPE_VALUE_BOTH = "BOTH";

	/** Parameter value corresponding to creating a PFI file containing only items. */
	public static final String PARAMETER_KEY_TYPE_VALUE_ITEMS = "ITEMS";

	/** Parameter value corresponding to creating a PFI file containing only links. */
	public static final String PARAMETER_KEY_TYPE_VALUE_LINKS = "LINKS";

	@Autowired private PfiBackupServiceInternal pfiBackupService;

	@Override
	public boolean hasDuration() {
		return false;
	}

	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		// LinkedHashMap keeps insertion order, so the choices are offered as BOTH, ITEMS, LINKS.
		// Keys are the stored values; values are the display text.
		Map<String, String> values = new LinkedHashMap<>();
		values.put(PARAMETER_KEY_TYPE_VALUE_BOTH, "Items and Links");
		values.put(PARAMETER_KEY_TYPE_VALUE_ITEMS, "Only Items");
		values.put(PARAMETER_KEY_TYPE_VALUE_LINKS, "Only Links");
		return new ArrayList<>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_TYPE, false, values)));
	}

	@Override
	public ExecuteJobStatus executeJob(int jobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		// A switch on a String throws NullPointerException when TYPE is absent.
		// SchedulableJob.execute catches that, and the job ends FAILED.
		switch (extraParameters.get(PARAMETER_KEY_TYPE)) {
			case (PARAMETER_KEY_TYPE_VALUE_BOTH):
				// The call is synchronous, so OK is only returned after creation has returned.
				pfiBackupService.createPfiSynchronous(PfiBackupServiceImpl.PFICreateType.ITEM_AND_LINK);
				break;
			case (PARAMETER_KEY_TYPE_VALUE_ITEMS):
				pfiBackupService.createPfiSynchronous(PfiBackupServiceImpl.PFICreateType.ITEM);
				break;
			case (PARAMETER_KEY_TYPE_VALUE_LINKS):
				pfiBackupService.createPfiSynchronous(PfiBackupServiceImpl.PFICreateType.LINK);
				break;
			// Any other value, including a different letter case, fails without creating a file.
			default:
				return ExecuteJobStatus.FAILED;
		}
		return ExecuteJobStatus.OK;
	}
}
