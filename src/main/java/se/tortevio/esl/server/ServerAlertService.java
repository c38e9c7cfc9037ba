/*
 * Declares listing current and historic alerts and removing one by id or entity.
 */
package se.tortevio.esl.server;

import java.util.List;

import se.tortevio.jpa.entity.alert.ServerAlert;

public interface ServerAlertService {

	List<ServerAlert> getServerAlerts();

	boolean removeAlert(Long id);

	boolean removeAlert(ServerAlert alert);

	List<ServerAlert> getAlertHistory();
}
