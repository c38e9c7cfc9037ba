/*
 * Runs a system backup as a scheduled job through the PRC service. The user is offered the names
 * of the BACKUP-type PRC configurations as the single choice. executeJob backs up with the chosen
 * configuration, or with the full-system backup configuration when the name is missing, empty or
 * unknown. It finishes synchronously with OK or FAILED, so the inherited default cleanup runs
 * afterwards.
 */
package se.tortevio.job.jobs;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.job.SchedulableJob;
import se.tortevio.prc_new.PrcServiceImpl;

/**
 * A scheduled job for performing a system backup. Performs the backup using a PRC configuration
 * used for backup purposes.
 * @see PricerPrcConfiguration
 * @see PricerPrcConfiguration.PrcType#BACKUP
 */
@Component("BackupData")
public class BackupData extends SchedulableJob {

	private static final Logger log = LogManager.getLogger(BackupData.class);

	/** Parameter key for names of backup configurations */
	public static final String PARAMETER_KEY_BACKUP_CONFIGURATION = "BACKUP_CONFIGURATION";

	@Autowired private PrcServiceImpl pricerPrcService;


	@Override
	public boolean hasDuration() {
		return false;
	}
	@Override
	public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
		List<PricerPrcConfiguration> configurations;
		try {
			configurations = pricerPrcService.getPrcConfigurations(PricerPrcConfiguration.PrcType.BACKUP);
		} catch (RemoteException e) {
			// RemoteException is wrapped in a plain Exception to fit the declared throws clause.
			throw new Exception(e);
		}
		List<String> configurationNames = new ArrayList<>();
		for (PricerPrcConfiguration configuration : configurations) {
			configurationNames.add(configuration.getName());
		}
		// Wrapped in an ArrayList so callers get a mutable list rather than the fixed-size
		// singleton.
		return new ArrayList<>(Collections.singletonList(new RemoteSchedulableJob.ExtraParameter(PARAMETER_KEY_BACKUP_CONFIGURATION, false, configurationNames)));
	}

	@Override
	public ExecuteJobStatus executeJob(int jobId, Integer durationInMinutes, Map<String, String> extraParameters) {
		String configName = extraParameters.get(PARAMETER_KEY_BACKUP_CONFIGURATION);

		// The configuration is looked up here only to check the name; for example, an empty name
		// and a name with no matching configuration both switch to the default.
		if (configName == null || configName.isEmpty() || pricerPrcService.getPrcConfiguration(configName) == null) {
			String defaultConfig = PricerPrcConfiguration.PrcConfigName.FULL_SYSTEM_BACKUP.getHeaderName();
			log.warn("W70146 : Job does not contain " + PARAMETER_KEY_BACKUP_CONFIGURATION + ", will use default : " + defaultConfig);
			configName = defaultConfig;
		}

		PricerPrcConfiguration config = pricerPrcService.getPrcConfiguration(configName);

		// A false result returns FAILED, which the base class records as a failed run.
		if (!pricerPrcService.systemBackup(config)) {
			log.error("E70168 : System backup failed");
			return ExecuteJobStatus.FAILED;
		}

		return ExecuteJobStatus.OK;
	}
}
