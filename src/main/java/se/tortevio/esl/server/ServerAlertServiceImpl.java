package se.tortevio.esl.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.jpa.repositories.ServerAlertRepository;
import se.tortevio.serverapi.enums.AlertSeverity;

@Service("ServerAlertService")
public class ServerAlertServiceImpl implements ServerAlertServiceInternal, EslAlertService {
	private static final Logger log = LogManager.getLogger(ServerAlertServiceImpl.class);
	// Container for saving ServerAlerts in RAM
	Map<Long, ServerAlert> serverAlertsMap = new ConcurrentHashMap<Long, ServerAlert>();

	private final ServerAlertRepository repository;
	private final SystemParameterInternal systemParameter;
	private final DateTimeService dateTimeService;

	@Autowired
	public ServerAlertServiceImpl(ServerAlertRepository repository, SystemParameterInternal systemParameter, DateTimeService dateTimeService) {
		this.repository = repository;
		this.systemParameter = systemParameter;
		this.dateTimeService = dateTimeService;
	}

	@Override
	public List<ServerAlert> getServerAlerts() {
		// Convert Map to List and sort by alert id
		ArrayList<ServerAlert> values = new ArrayList<>(serverAlertsMap.values());
		// Ids come from the repository save in addOnlyAlert, so every alert in the map has an id
		// to compare.
		Collections.sort(values, (o1, o2) -> o1.getId().compareTo(o2.getId()));
		return values;
	}

	/**
	 * Add new alerts, if the ServerAlertsMap does not contains same alert. 
	 * If OK severity -> removes every matching alert from the map
	 */
	/**
	 * @param newAlert
	 * @return null if no alert saved (removed or else), otherwise the id of the saved alert
	 */
	@Override
	@Deprecated
	public Long addOrRemoveAlert(ServerAlert newAlert) {
		// OK alerts are never stored; they only clear matches. The loop removes one equal alert
		// per pass, because serverMapContainsAlert returns only the first match, and it stops once
		// none is left.
		if (newAlert.getSeverity() == AlertSeverity.OK) {
			// Until Map no longer contains serverAlert
			while (removeAlert(newAlert));
			return null;
		} else {
			return addOnlyAlert(newAlert);
		}
	}
	
	/**
	 * Add new alerts, if the ServerAlertsMap does not contains same alert. 
	 */
	@Override
	public synchronized Long addOnlyAlert(ServerAlert newAlert) {
		// The duplicate check uses ServerAlert.equals against the in-memory map only. Because this
		// method is synchronized, two concurrent adds of equal alerts cannot both pass it.
		if (serverMapContainsAlert(newAlert) >= 0) {
			log.trace("L80003 : Alert already exists: {}", newAlert);
			return null;
		}
		log.debug("L90170 : Alert state change {}", newAlert);

		ServerAlert saved = repository.save(newAlert);
		if (saved == null) {
			log.error("L80215 : Alert could not be saved {}", newAlert);
			return null;
		}
		// The map is keyed by the id the repository assigned, so only saved alerts appear in
		// getServerAlerts.
		serverAlertsMap.put(saved.getId(), saved);
		return saved.getId();
	}

	/**
	 * Remove ServerAlert by using Key from map
	 */
	@Override
	public boolean removeAlert(Long id) {
		ServerAlert removed = serverAlertsMap.remove(id);
		if (removed != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Remove ServerAlert by using ServerAlert from map 
	 */
	@Override
	public boolean removeAlert(ServerAlert alert) {
		Long faultID = alert.getId();
		// Get id from map if not specified, such as when removing OK-alerts.
		if (faultID == null) {
			// When no equal alert is stored this gives -1L, and removing that key finds nothing
			// unless an alert is stored under it.
			faultID = serverMapContainsAlert(alert);
		}

		ServerAlert removed = serverAlertsMap.remove(faultID);

		if (removed != null) {
			log.debug("L80002 : Alert removed {}", removed);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Delete saved ServerAlert from jpa connection after number of days
	 * from SystemParameter LOGS_LIFE_TIME
	 */
	@Override
	public void removeOldAlertsFromArchive() {
		long days = systemParameter.getInt(SystemParameters.LOGS_LIFE_TIME);
		// Long arithmetic avoids int overflow: 30 days is 2,592,000,000 ms, beyond
		// Integer.MAX_VALUE.
		long milliseconds = days * 24 * 60 * 60 * 1000;
		// Find timestamp for the oldest item that should be kept
		Date threshold = new Date(dateTimeService.getCurrentTimeMillis() - milliseconds);
		// Find old uninteresting alerts to be deleted
		Iterable<ServerAlert> expiredAlerts = repository.findByTimeStampBefore(threshold);
		// Delete the old uninteresting alerts
		repository.delete(expiredAlerts);
	}

	@Override
	public List<ServerAlert> getAlertHistory() {
		// Reads the archive, which still holds alerts already removed from the in-memory map.
		return StreamSupport.stream(repository.findAll().spliterator(), false).collect(Collectors.toList());
	}

	/**
	 * @return alertId if alert was found. otherwise -1L
	 * 
	 */
	private Long serverMapContainsAlert(ServerAlert alert) {
		// This is a linear scan. ConcurrentHashMap iteration tolerates concurrent changes without
		// ConcurrentModificationException.
		for (Iterator<Map.Entry<Long, ServerAlert>> iterator = serverAlertsMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Long, ServerAlert> entry = iterator.next();
			if (entry.getValue().equals(alert)) {
				return entry.getKey();
			}
		}
		return -1L;
	}

}
