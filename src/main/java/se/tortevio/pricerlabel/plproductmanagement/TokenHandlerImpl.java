/*
 * Holds at most one configuration token at a time, each tied to its own non-autocommit database
 * connection. createToken takes a pooled connection, issues the next id and schedules a
 * TokenInvalidator; isTokenValid checks a caller's token against the current id and connection;
 * closeToken returns the connection and cancels the timer. If the token is not closed within the
 * configured timeout, the invalidator rolls back uncommitted work and closes it. Every state
 * change happens under lock, which getLock hands out so callers can hold it across their own
 * database work.
 */
package se.tortevio.pricerlabel.plproductmanagement;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.eslconfig.configpojo.Remotable;
import se.tortevio.pricerlabel.scheduler.ISchedulableTask;
import se.tortevio.pricerlabel.scheduler.Scheduler;
import se.tortevio.serverapi.ec.ECConfigurationToken;

@Service("TokenHandler")
public class TokenHandlerImpl implements Remotable<ECConfigurationToken>, TokenHandler {
    private final static Logger log = LogManager.getLogger(TokenHandlerImpl.class);
    /**
     * Non-null exactly while a token is active; hasActiveToken and isTokenValid use it as the
     * active flag.
     */
    private Connection con;
    /**
     * Only ever increments, so ids are never reused within this instance; the first token gets 1.
     */
    private long lastTokenId = 0;
    /**
     * 0 means no token; closeToken resets it so previously issued tokens stop validating.
     */
    private long tokenId = 0;
    private final Object lock = new Object();
    private TokenInvalidator tokenInvalidator;

    private final SystemParameterInternal systemParam;

    @Autowired
    public TokenHandlerImpl(SystemParameterInternal systemParam) {
        this.systemParam = systemParam;
    }

    @Override
    public boolean createToken() {
        synchronized (lock) {
            // A second createToken while one is active returns false rather than replacing it.
            if (con == null) {
                try {
                    con = DBConnectionManager.getSingleton().getConnection();
                } catch (SQLException e) {
                    log.error("L65172 : Unable to get connection to database: " + e.getMessage());
                    return false;
                }
                if (con == null) {
                    log.error("L65173 : Unable to get connection to database.");
                    return false;
                }
                try {
                    // With auto-commit off, work done through the token stays uncommitted until it
                    // is committed or rolled back; if this fails, the connection is freed and con
                    // cleared so no half-made token is left behind.
                    con.setAutoCommit(false);
                } catch (SQLException e) {
                    log.error("E44166 : Unable to set transactional argument on db connection: " + e.getMessage(), e);
                    DBConnectionManager.getSingleton().freeConnection(con);
                    con = null;
                    return false;
                }
                //Create a token id
                tokenId = ++lastTokenId;
                tokenInvalidator = new TokenInvalidator(tokenId);
                // The timeout parameter is in seconds and is multiplied by 1000, so a value of 300
                // schedules invalidation with 300000.
                Scheduler.getSingleton().schedule(tokenInvalidator, 1000 * systemParam.getInt(SystemParameters.EASY_CONFIG_UPDATE_TOKEN_TIMEOUT_SECS));
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean hasActiveToken() {
        return con != null;
    }

    @Override
    public ECConfigurationToken getRemoteObject() {
        // Wraps whatever tokenId is current, so with no active token it yields token 0, which
        // isTokenValid rejects because con is null.
        return new ECConfigurationToken(tokenId);
    }

    @Override
    public boolean isTokenValid(ECConfigurationToken token) {
        synchronized (lock) {
            return token != null && token.getToken() == tokenId && con != null;
        }
    }

    @Override
    public void closeToken() {
        synchronized (lock) {
            final QueryExecutor qe = new QueryExecutor(con);
            qe.close();
            DBConnectionManager.getSingleton().freeConnection(con);
            con = null;
            tokenId = 0;
            // Cancelling stops the timer from later firing against this token; closeToken is also
            // reached from the scheduler thread through invalidateToken.
            Scheduler.getSingleton().cancel(tokenInvalidator);
            tokenInvalidator = null;
        }
    }

    private void invalidateToken(long tokenToInvalidate) {
        synchronized (lock) {
            // Matching the id stops a stale invalidator from closing a newer token.
            if (tokenId == tokenToInvalidate) {
                if (con != null) {
                    log.info("I44167 : Invalidating token : " + tokenToInvalidate + ". ");
                    final QueryExecutor qe = new QueryExecutor(con);
                    // Rollback comes first so uncommitted changes are discarded; the nested
                    // closeToken takes lock again, which Java allows because monitors are
                    // reentrant.
                    qe.rollback();
                    closeToken();
                }
            } else {
                log.info("I44168 : Trying to invalide token : " + tokenToInvalidate + ". Already invalid.");
            }
        }
    }


    @Override
    public Connection getCon() {
        return con;
    }

    @Override
    public long getTokenId() {
        return tokenId;
    }

    @Override
    public Object getLock() {
        return lock;
    }

    /**
     * Captures the id that was current when it was scheduled, so it only ever invalidates that
     * token.
     */
    @Data
    private class TokenInvalidator implements ISchedulableTask {

        private final long tokenId;

        @Override
        public void execute() {
            invalidateToken(tokenId);
        }

    }
}
