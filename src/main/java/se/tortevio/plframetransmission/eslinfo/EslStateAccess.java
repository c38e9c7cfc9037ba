/*
 * Declares reads of the current and the previous ESLState, an update that takes a JDBC Connection
 * and a boolean flag, and a separate initialization that takes only the state.
 */
package se.tortevio.plframetransmission.eslinfo;

import java.sql.Connection;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

public interface EslStateAccess {

	public ESLState getPlState();

	public ESLState getLastPlState();

	public void updatePlState(Connection con, ESLState plState, boolean eslStateChangeTimeOnly);

	public void initPlState(ESLState plState);
}
