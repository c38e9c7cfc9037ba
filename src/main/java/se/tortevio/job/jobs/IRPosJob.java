/*
 * Common base for schedulable jobs that use the cloud API, the infrastructure and the alert
 * services. Its one check walks every base station's transceivers and rejects the configuration as
 * soon as one lacks a position, leaving subclasses to decide what to do on false.
 */
package se.tortevio.job.jobs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.job.SchedulableJob;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;


/**
 * Base of the jobs that measure labels for the cloud IR positioning service. The positions are
 * calculated relative to the transceivers, so every transceiver needs a position.
 */
public abstract class IRPosJob extends SchedulableJob {
	private static final Logger log = LogManager.getLogger(IRPosJob.class);

	/**
	 * Protected and final so subclasses reach the three services injected once through the
	 * constructor.
	 */
	protected final CloudApiServiceInternal cloudApiService;
	protected final InfrastructureServiceInternal infraService;
	protected final ServerAlertServiceInternal alertService;

	public IRPosJob(CloudApiServiceInternal cloudApiService, InfrastructureServiceInternal infraService,
			ServerAlertServiceInternal alertService) {
		this.cloudApiService = cloudApiService;
		this.infraService = infraService;
		this.alertService = alertService;
	}

	/**
	 * False, with a warning alert, when a transceiver has no position.
	 */
	protected boolean isConfigurationValid() {
		// Walks base stations in the order the infrastructure service returns them; with no base
		// stations, or none with transceivers, the loop is skipped and the result is true.
		for (Basestation bs : infraService.getAllBasestations()) {
			for (Transceiver trx : bs.getTransmissionEngine().getTransceivers()) {
				// Both levels are checked because a transceiver can have a location object whose
				// position is still unset.
				if (trx.getLocation() == null || trx.getLocation().getPosition() == null) {
					log.warn("L00023 : Transceiver position not set on basestation " + bs.getName().getName());
					// Adds a WARNING alert of type StoreConfiguration with the base station's name
					// as the message argument.
					alertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.StoreConfiguration, true,
							"alert.message.trxPositionNotSet", bs.getName().getName()));
					// Returns at the first transceiver without a position, so one call raises at
					// most one alert, naming only the first base station found.
					return false;
				}
			}
		}
		return true;
	}
}
