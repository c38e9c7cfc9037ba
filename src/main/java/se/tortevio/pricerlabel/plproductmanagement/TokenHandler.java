/*
 * Manages a configuration token tied to a database connection, with a lock object that callers can
 * share to synchronize on token state.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.sql.Connection;

import se.tortevio.serverapi.ec.ECConfigurationToken;

public interface TokenHandler {
    boolean createToken();

    boolean hasActiveToken();

    ECConfigurationToken getRemoteObject();

    boolean isTokenValid(ECConfigurationToken token);

    void closeToken();

    Connection getCon();

    long getTokenId();

    Object getLock();
}
