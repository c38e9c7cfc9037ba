/*
 * Declares reading status values per subsystem and key, history, back-office state by page number
 * and liveness at a ServerStatusCheckLevel.
 */
package se.tortevio.esl.server;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.tortevio.basesupport.pojo.general.BackofficeStatus;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusCheckLevel;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;

public interface ServerStatusService {

	Map<String, Collection> getHistory();

	Object getValue(ServerStatusSubsystem subsystem, ServerStatusKey key);

	boolean isBackOfficeBusy();

	BackofficeStatus getBackOfficeStatus(int pageNo);

	boolean isAlive(ServerStatusCheckLevel level);

	/**
	 * Values are nested: for each subsystem, a ConcurrentHashMap from ServerStatusKey to value.
	 */
	Map<ServerStatusSubsystem, ConcurrentHashMap<ServerStatusKey, Object>> getStatusMap();
}
