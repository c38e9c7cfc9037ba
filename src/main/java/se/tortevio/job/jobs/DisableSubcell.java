/*
 * Disables one chosen subcell for the scheduled duration and then enables it again. executeJob
 * disables the subcell and blocks the running thread for durationInMinutes. The base class then
 * calls safeCleanup, which enables the subcell. Because cleanup follows any status other than
 * RUNNING, enabling is also attempted after a failed disable or an interrupted sleep.
 */
package se.tortevio.job.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.job.SchedulableJob;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * A scheduled job to disable a Subcell for a specified number of minutes.
 */
@Component("DisableSubcell")
public class DisableSubcell extends SchedulableJob {

	private static final Logger log = LogManager.getLogger(DisableSubcell.class);

	/** Parameter key used for select subcell in GUI */
	public static final String PARAMETER_KEY_SUBCELL = "SUBCELL";

	@Autowired private SubcellServiceInternal subcellService;

	@Override
	public boolean hasDuration() {
		return true;
	}

	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() {
		List<Subcell> subcells = subcellService.getAllSubcells();
		List<String> subcellIds = new ArrayList<>();
		for (Subcell subcell : subcells) {
			subcellIds.add(subcell.getSubcellId());
		}
		// The IDs are sorted so the user sees them in ascending order.
		Collections.sort(subcellIds);
		return new ArrayList<>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_SUBCELL, false, subcellIds)));
	}

	@Override
	public ExecuteJobStatus executeJob(int jobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		String subcell = extraParameters.get(PARAMETER_KEY_SUBCELL);

		try {
			subcellService.disableSubcell(subcell);
		} catch (NoSubcellFoundException | TransmissionRequestAddException e) {
			log.warn("W70148 : Subcell to be disabled no longer exists, subcell: " + subcell);
			return ExecuteJobStatus.FAILED;
		}
		try {
			// The wait is computed in milliseconds as an int; for example, 30 minutes gives 30 *
			// 60 * 1000 = 1,800,000 ms, and the subcell stays disabled for that whole time.
			Thread.sleep(durationInMinutes * 60 * 1000);
		} catch (InterruptedException e) {
			log.error("E70167 : Sleep failed", e);
			return ExecuteJobStatus.FAILED;
		}

		return ExecuteJobStatus.OK;
	}

	@Override
	public boolean safeCleanup(int jobId, Map<String, String> extraParameters) {
		String subcell = extraParameters.get(PARAMETER_KEY_SUBCELL);
		try {
			subcellService.enableSubcell(subcell);
		} catch (NoSubcellFoundException e) {
			log.warn("W70150 : Subcell to be enabled no longer exists, subcell: " + subcell);
			// Returning false makes the base class record the run as FAILED even when executeJob
			// returned OK.
			return false;
		}
		return true;
	}
}
