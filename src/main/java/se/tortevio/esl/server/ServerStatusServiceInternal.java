/*
 * Extends ServerStatusService with writes: setting a value, setting a per-minute snapshot value
 * with an explicit long timestamp, and triggering snapshot, persist and history updates.
 */
package se.tortevio.esl.server;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;

public interface ServerStatusServiceInternal extends ServerStatusService {

	void setValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object value);

	void setMinuteSnapshotValue(ServerStatusSubsystem subsystem, ServerStatusKey key, Object value, long timestamp);

	void snapshot();

	void persist();

	void updateHistoryPage();

	void updateBackOfficeCommandHistory(long currentId);

	void invalidateHistory();
}
