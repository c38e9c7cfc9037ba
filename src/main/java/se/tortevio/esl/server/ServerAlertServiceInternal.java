/*
 * Extends ServerAlertService with adding alerts, each returning a Long, and pruning old archived
 * alerts.
 */
package se.tortevio.esl.server;

import se.tortevio.jpa.entity.alert.ServerAlert;

public interface ServerAlertServiceInternal extends ServerAlertService {

	Long addOrRemoveAlert(ServerAlert newAlert);

	Long addOnlyAlert(ServerAlert newAlert);

	void removeOldAlertsFromArchive();
}
