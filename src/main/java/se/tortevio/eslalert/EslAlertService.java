/*
 * Declares adding a ServerAlert, returning a Long.
 */
package se.tortevio.eslalert;

import se.tortevio.jpa.entity.alert.ServerAlert;

public interface EslAlertService {

	Long addOnlyAlert(ServerAlert newAlert);
}
