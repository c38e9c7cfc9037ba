/*
 * Reads and writes subcell, transceiver-mapping, basestation, label and roam records for frame
 * transmission. Most methods follow one pattern: take a connection from dbFactory, run a prepared
 * statement, close the result sets and statements in finally, then hand the connection back with
 * freeConnection. getSubcell builds a Subcell from its SUBCELL row, the basestation resolved
 * through infraService, and the mapped transceiver addresses; getAllSubcells and getSubcellsForBS
 * first list ids and then call getSubcell once per id. createSubcell inserts the row and then maps
 * transceivers through addTrxToSubcell, which opens its own connection. Roam data goes through
 * PLRoamInfoRepository inside Spring transactions instead. On failure some methods log and carry
 * on, and others throw DatabaseProblemException, InitializationException or
 * PricerRuntimeException.
 */
package se.tortevio.plframetransmission;

import java.beans.ConstructorProperties;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import lombok.Data;
import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.DatabaseProblemException;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.PLRoamInfoEntity;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.plframetransmission.request.PLFTRequestDataRoam;
import se.tortevio.plframetransmission.roam.RoamStage;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

/**
 * Registered under an explicit bean name. getSingleton looks the bean up by class instead, so both
 * routes reach the same Spring-managed instance.
 */
@Component("PLFTDBManager")
public class PLFTDBManager {

    private static final Logger log = LogManager.getLogger(PLFTDBManager.class);

    /**
     * Package-private and not final, unlike the other collaborators. Every JDBC method here gets
     * its connections and statements from it.
     */
    IDBFactory dbFactory;
    /**
     * Used only by insertSubcellCreationTime to fill in a creation time that getSubcell found
     * missing.
     */
    private static final String UPDATE_SUBCELL_CREATION_TIME = "UPDATE SUBCELL SET SUBCELLCREATIONTIME = ? WHERE SUBCELLID = ?";

    private final InfrastructureServiceInternal infraService;
    private final PLRoamInfoRepository roamInfoRepo;
    private final SystemParameterInternal systemParameter;

    /**
     * Gets the singleton instance.
     *
     * @return the singleton instance
     */
    public static PLFTDBManager getSingleton() {
        // Lets code outside dependency injection reach the container's instance, which has its
        // injected repository, infrastructure service and parameters in place.
        return PricerApplicationContextHolder.getBean(PLFTDBManager.class);
    }

    /**
     * Creates the manager with its collaborators.
     *
     * @param dbFactory
     *            the factory used for connections and prepared statements.
     */
    @Autowired
    PLFTDBManager(InfrastructureServiceInternal infraService, PLRoamInfoRepository roamInfoRepo, IDBFactory dbFactory,
                SystemParameterInternal systemParameter) {
        this.dbFactory = dbFactory;
        this.infraService = infraService;
        this.roamInfoRepo = roamInfoRepo;
        this.systemParameter = systemParameter;
    }

    /**
     * Gets the subcell.
     *
     * @param subcellId
     *            the subcell id
     * @return the subcell, or null if its basestation is unknown
     * @throws NoSubcellFoundException
     *             if no subcell with the given id exists
     */
    Subcell getSubcell(String subcellId) throws NoSubcellFoundException {
        // The connection, statements and result sets are declared outside the try so that finally
        // can close whichever of them were actually opened.
        IConnection con = null;
        IPreparedStatement subcellStmt = null;
        IPreparedStatement trxStmt = null;
        ResultSet subcellRs = null;
        ResultSet trxRs = null;
        try {
            con = this.dbFactory.createConnection();
            subcellStmt = this.dbFactory.createPreparedStatement(
                    "SELECT SUBCELLID, SUBBSNAME, SUBISBACKOFFICE,  SUBCELLMODE, SUBCELLCREATIONTIME, SUBCELLTRANSMISSIONTIME, LASTCALIBRATIONTIME, SUBCELLALIAS FROM SUBCELL WHERE SUBCELLID = ?",
                    con);
            subcellStmt.setString(1, subcellId);
            subcellRs = subcellStmt.executeQuery();

            // Only the first row is used. If there is no row, control falls through to the
            // NoSubcellFoundException below.
            if (subcellRs.next()) {
                BasestationName bsName = new BasestationName(subcellRs.getString("SUBBSNAME"));
                Basestation basestation = this.infraService.getBasestation(bsName);
                boolean backOffice = subcellRs.getBoolean("SUBISBACKOFFICE");
                byte rsMode = subcellRs.getByte("SUBCELLMODE".toUpperCase());
                Timestamp subcellCreationTime = subcellRs.getTimestamp("SUBCELLCREATIONTIME");
                // A missing creation time is replaced by the current time and written back, so
                // later reads see the same value. The write uses a second connection while this
                // one is still held. It happens before the basestation check, so the row is filled
                // in even when this method then returns null.
                if (subcellCreationTime == null) {
                    subcellCreationTime = new Timestamp(System.currentTimeMillis());
                    insertSubcellCreationTime(subcellId, subcellCreationTime);
                }
                long creationMillis = subcellCreationTime.getTime();
                long totalTransmissionTime = subcellRs.getLong("SUBCELLTRANSMISSIONTIME");
                long lastCalibrationTime = subcellRs.getLong("LASTCALIBRATIONTIME");
                String alias = subcellRs.getString("SUBCELLALIAS");

                // Reached only after every column has been read. A null return means the SUBBSNAME
                // value did not resolve to a basestation. getAllSubcells skips such results;
                // getSubcellsForBS adds them unchecked.
                if (basestation == null) {
                    return null;
                }
                // A is restricted to this subcell's mappings, and B is every mapping row of the
                // same transceiver. Grouping by B.TRXID folds those rows together, so each
                // transceiver mapped to this subcell yields one port/cable row, even if it is also
                // mapped to other subcells.
                trxStmt = this.dbFactory.createPreparedStatement(
                        "SELECT C.TRXPORTNUM, C.TRXCABLEINDEX  FROM SUBCELLTRXMAP A, SUBCELLTRXMAP B, "
                        + "TRANSCEIVER C  WHERE " + "A.SCMSUBCELLID = ?"
                        + " AND A.TRXID = B.TRXID  AND C.ID = A.TRXID "
                        + "GROUP BY B.TRXID,C.TRXPORTNUM, C.TRXCABLEINDEX ", con);
                trxStmt.setString(1, subcellId);
                trxRs = trxStmt.executeQuery();

                // The addresses are collected into a set, so the Subcell gets a collection of
                // port/cable pairs rather than a list in query order.
                Set<TransceiverAddress> trxAddressSet = new HashSet<>();
                while (trxRs.next()) {
                    int cableIndex = trxRs.getInt("TRXCABLEINDEX");
                    int portNo = trxRs.getInt("TRXPORTNUM");
                    trxAddressSet.add(new TransceiverAddress(portNo, cableIndex));
                }
                // The stored SUBCELLMODE byte is turned back into a SubcellState by resolve.
                // createSubcell and updateSubcellMode write that byte from getId.
                return new Subcell(subcellId, basestation, trxAddressSet, backOffice, SubcellState.resolve(rsMode),
                        creationMillis, totalTransmissionTime, lastCalibrationTime, alias);
            }
            throw new NoSubcellFoundException("L65935 : Requested subcell does not exist, subcell: " + subcellId);
        } catch (SQLException e) {
            log.warn("L26029 : " + e.getMessage());
            throw new PricerRuntimeException("SQL Error");
        } finally {
            // Resources are closed roughly in reverse order of opening, and a close failure is
            // only logged. freeConnection sits outside the inner try, so the connection is
            // returned even when a close throws.
            try {
                if (trxRs != null) {
                    trxRs.close();
                }
                if (trxStmt != null) {
                    trxStmt.close();
                }
                if (subcellRs != null) {
                    subcellRs.close();
                }
                if (subcellStmt != null) {
                    subcellStmt.close();
                }
            } catch (SQLException e) {
                log.warn("L26029 : " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Binds each parameter as a string at position i + 1, because JDBC positions start at 1. For
     * example, the params (newId, oldId) fill the first and second '?'. The statement is closed
     * even if the update throws. The connection is not freed here; the caller that opened it owns
     * it and frees it.
     */
    private void executeUpdate(IConnection con, String sql, String... params) throws SQLException {
        IPreparedStatement stmt = this.dbFactory.createPreparedStatement(sql, con);
        try {
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Runs on its own connection. An SQL failure is logged and swallowed, so getSubcell still
     * returns the in-memory timestamp even if it was never stored.
     */
    private void insertSubcellCreationTime(String subcellId, Timestamp subcellCreationTime) {
        IConnection con = null;
        IPreparedStatement insertSubcellCreationTime = null;
        try {
            con = this.dbFactory.createConnection();
            insertSubcellCreationTime = this.dbFactory.createPreparedStatement(UPDATE_SUBCELL_CREATION_TIME, con);
            insertSubcellCreationTime.setTimestamp(1, subcellCreationTime);
            insertSubcellCreationTime.setString(2, subcellId);
            insertSubcellCreationTime.executeUpdate();
        } catch (SQLException e) {
            log.error("E26031 : Exception in updating creation time for SUBCELL " + subcellId + " : " + e.getMessage());
        } finally {
            try {
                if (insertSubcellCreationTime != null) {
                    insertSubcellCreationTime.close();
                }
            } catch (SQLException e) {
                log.error("E26032 : Exception in closing Resultset " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Fetches the subcell table from
     * the DB and creates a list with all the available {@link Subcell} instances.
     * @return a List of {@link Subcell}'s
     * @throws InitializationException Exception in case of database problems and/or failure.
     */
    List<Subcell> getAllSubcells() throws InitializationException {
        // QueryExecutor is closed by try-with-resources. While its id result set stays open, each
        // getSubcell call opens and frees its own connection. A NoSubcellFoundException, which can
        // occur if a row disappears between the id query and the lookup, aborts the whole load as
        // InitializationException. A PricerRuntimeException from getSubcell is not caught here and
        // propagates unchanged.
        List<Subcell> result = new ArrayList<>();
        try (QueryExecutor qe = new QueryExecutor()) {
            String sql = "SELECT SUBCELLID FROM SUBCELL";
            ResultSet rs = qe.executeQuery(sql);

            while (rs.next()) {
                Subcell subcell = this.getSubcell(rs.getString("SUBCELLID"));
                if (subcell != null) {
                    result.add(subcell);
                }
            }
        } catch (SQLException | NoSubcellFoundException ex) {
            log.error("E26033 : Error while fetching " + ex.getMessage());
            throw new InitializationException("Error while fetching subcells, message: " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Deletes all subcells of a basestation and the transceiver mappings of its transceivers.
     * @param basestation the basestation whose subcells and mappings are deleted.
     * @throws DatabaseProblemException Exception in case of database problems.
     */
    void deleteAllTRXAndSubcells(Basestation basestation) throws DatabaseProblemException {
        // Both deletes share one connection. If the SUBCELL delete throws, the mapping delete does
        // not run.
        IConnection con = null;
        try {
            con = this.dbFactory.createConnection();
            executeUpdate(con, "DELETE FROM SUBCELL WHERE SUBBSNAME=?", basestation.getName().getName());
            // Selects mappings by the transceiver's basestation, through a join on TRANSCEIVER,
            // not by subcell id. Because of this it still reaches mapping rows whose subcell rows
            // were just removed.
            executeUpdate(con, "DELETE m FROM SUBCELLTRXMAP m JOIN TRANSCEIVER t ON m.TRXID = t.ID WHERE t.TRXBSNAMEREF=?",
                    basestation.getName().getName());
        } catch (SQLException e) {
            log.error(
                    "E26040 : Failed to delete all subsells/trxs for basestation: "
                    + basestation.getName() + ", message: " + e.getMessage(),
                    e);
            throw new DatabaseProblemException("Failed to delete all subsells/trxs for basestation: "
                    + basestation.getName() + ", message: " + e.getMessage(), e);
        } finally {
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Inserts one SUBCELLTRXMAP row on its own connection. Failures are logged and not thrown, so
     * createSubcell cannot tell whether a mapping was stored.
     */
    void addTrxToSubcell(String subcellId, int trxId) {
        IPreparedStatement stmt = null;
        IConnection con = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement(
                    " INSERT INTO SUBCELLTRXMAP ( TRXID, SCMSUBCELLID) VALUES(?,?) ", con);
            stmt.setInt(1, trxId);
            stmt.setString(2, subcellId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("E26044 : Failed to add TRX", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26045 : " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Sets the subcell mode.
     *
     * @param subcell
     *            the subcell we want to update.
     * @param mode
     *            the new state of the subcell.
     */
    public void updateSubcellMode(Subcell subcell, SubcellState mode) {
        // Writes mode.getId() to the database only. The Subcell object passed in is used just for
        // its id and is not changed here. Errors are logged, not thrown.
        IConnection con = null;
        IPreparedStatement stmt = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement("UPDATE SUBCELL SET SUBCELLMODE = ? WHERE SUBCELLID = ?",
                    con);
            stmt.setInt(1, mode.getId());
            stmt.setString(2, subcell.getSubcellId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("E26046 : Failed to update subcell mode", e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26046 : Failed to update subcell mode", e);
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Gets all subcells for base station name.
     *
     * @param bsName
     *            the base station name
     * @return A {@link Set} containing all the subcells mapped within a
     *         base
     *         station
     */
    public Set<Subcell> getSubcellsForBS(String bsName) throws NoSubcellFoundException {

        // Each listed id is loaded in full through getSubcell. Any SQLException or
        // NoSubcellFoundException is logged and ends the loop, so the caller gets whatever
        // subcells were collected before the failure. That exception is caught here even though
        // the signature declares it.
        IPreparedStatement stmt = null;
        ResultSet rs = null;
        IConnection con = null;
        HashSet<Subcell> subcellSet = new HashSet<>();
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement("SELECT SUBCELLID FROM  SUBCELL WHERE SUBBSNAME=? ", con,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, bsName);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String subcellId = rs.getString("SUBCELLID");
                log.debug("D26048 : " + subcellId);
                Subcell oSubcell = this.getSubcell(subcellId);
                subcellSet.add(oSubcell);
            }
        } catch (SQLException | NoSubcellFoundException e) {
            log.error("E26049 : " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26050 : Failed to close jdbc resources", e);
            }
            this.dbFactory.freeConnection(con);
        }
        return subcellSet;
    }

    /**
     * Gets the bS name.
     *
     * @param bsAddress
     *            the base station address
     * @return the bS name
     */
    String getBSName(String bsAddress) {
        // Returns BSNAME from the first row matching the address. The result is null both when
        // there is no match and when a SQL error was logged, so callers cannot tell these cases
        // apart.
        ResultSet rs = null;
        IConnection con = null;
        String bsName = null;
        IPreparedStatement stmt = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement(
                    " SELECT  BSNAME  FROM BASESTATION WHERE BSADDRESS = ? ", con, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, bsAddress);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bsName = rs.getString(1);
            }

        } catch (SQLException e) {
            log.error("E26051 : " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26052 : " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
        return bsName;
    }

    /**
     * Creates the subcell.
     *
     * @param subcell
     *            the subcell
     * @throws DatabaseProblemException
     *             in case of database problems
     */
    public void createSubcell(Subcell subcell) throws DatabaseProblemException {
        // The basestation name is taken from the Subcell's Basestation. It is used both for the
        // SUBBSNAME column and for looking up transceiver ids.
        String bsName = subcell.getBasestation().getName().getName();
        String insertSql = "INSERT INTO SUBCELL "
                + "(SUBCELLID,SUBISBACKOFFICE,SUBCELLMODE,SUBBSNAME,SUBCELLTRANSMISSIONTIME,SUBCELLCREATIONTIME,SUBCELLALIAS) "
                + "VALUES(?,?,?,?,?,?,?)";
        String trxIdSql = "SELECT ID FROM TRANSCEIVER WHERE TRXPORTNUM =? AND TRXCABLEINDEX =? AND TRXBSNAMEREF=?";
        ResultSet rs = null;
        IPreparedStatement subcellStmt = null;
        IPreparedStatement trxIdStmt = null;
        IConnection oConnection = null;
        try {
            oConnection = this.dbFactory.createConnection();
            subcellStmt = this.dbFactory.createPreparedStatement(insertSql, oConnection);
            // Prepared once and re-executed for each address in the loop below, with its three
            // parameters rebound each time.
            trxIdStmt = this.dbFactory.createPreparedStatement(trxIdSql, oConnection,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            subcellStmt.setString(1, subcell.getSubcellId());
            // The back-office flag is stored as 1 or 0. getSubcell reads it back with getBoolean.
            subcellStmt.setInt(2, subcell.isBackOffice() ? 1 : 0);
            subcellStmt.setInt(3, subcell.getState().getId());
            subcellStmt.setString(4, bsName);
            subcellStmt.setLong(5, subcell.getTotalTransmissionTime());
            // The Subcell keeps its creation time as epoch milliseconds, and it is wrapped in a
            // Timestamp for the column.
            subcellStmt.setTimestamp(6, new Timestamp(subcell.getSubcellCreationTime()));
            subcellStmt.setString(7, subcell.getSubcellAlias());
            subcellStmt.executeUpdate();

            // Each address is looked up by port, cable index and basestation name. Only the first
            // matching TRANSCEIVER id is mapped. An address with no matching transceiver is
            // skipped silently.
            for (TransceiverAddress adr : subcell.getTrxAddresses()) {
                trxIdStmt.setInt(1, adr.getPortNo());
                trxIdStmt.setInt(2, adr.getCableIndex());
                trxIdStmt.setString(3, bsName);
                rs = trxIdStmt.executeQuery();
                if (rs.next()) {
                    Integer trxId = rs.getInt(1);
                    addTrxToSubcell(subcell.getSubcellId(), trxId);
                }
            }
        } catch (SQLException e) {
            // The SQL text is added to the error log only when debug logging is enabled. Otherwise
            // the log entry holds just the code and the stack trace.
            String sqlDebug = "";
            if (log.isDebugEnabled()) {
                sqlDebug = insertSql + "\n" + trxIdSql;
            }
            log.error("E26057 : Exception: " + sqlDebug, e);
            throw new DatabaseProblemException("Database problem when creating subcell, message: " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (subcellStmt != null) {
                    subcellStmt.close();
                }
                if (trxIdStmt != null) {
                    trxIdStmt.close();
                }
            } catch (SQLException e) {
                log.error("E26058 : Exception: ", e);
            }

            this.dbFactory.freeConnection(oConnection);
        }
    }

    @Data
    public static class TrxStatusForPos {
        private final int port;
        private final int cable;
        private final byte status;

        @ConstructorProperties({ "port", "cable", "status" })
        public TrxStatusForPos(int port, int cable, byte status) {
            this.port = port;
            this.cable = cable;
            this.status = status;
        }
    }

    /**
     * Returns a list of transceivers for a subcell
     * @param subcell The subcell
     * @return a list of {@link TrxStatusForPos}
     * @throws DatabaseProblemException Exception in case of database problem
     */
    List<TrxStatusForPos> getTrxStatusForPos(Subcell subcell) throws DatabaseProblemException {
        // Returns one entry per mapping row of the subcell, with no grouping, so a transceiver
        // mapped twice to the same subcell appears twice.
        List<TrxStatusForPos> result = new ArrayList<>();
        IConnection con = null;
        IPreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement(
                    "SELECT C.TRXSTATUS, C.TRXPORTNUM, C.TRXCABLEINDEX FROM SUBCELLTRXMAP A, TRANSCEIVER C "
                            + " WHERE A.SCMSUBCELLID = ? AND A.TRXID = C.ID", con);
            stmt.setString(1, subcell.getSubcellId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Reads by position in the select list: column 1 is TRXSTATUS, 2 is TRXPORTNUM and
                // 3 is TRXCABLEINDEX. The port and cable are therefore read by index, while the
                // status is read by name.
                final TrxStatusForPos oTrxStatusForPos = new TrxStatusForPos(rs.getInt(2), rs.getInt(3),
                        rs.getByte("TRXSTATUS"));
                result.add(oTrxStatusForPos);
            }
        } catch (SQLException e) {
            log.error("E26277 : SQL Exception in getSubcellConfiguration method in SubcellController, message: "
                    + e.getMessage(), e);
            throw new DatabaseProblemException(
                    "SQL Exception in getSubcellConfiguration method in SubcellController, message: "
                            + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26277 : " + e.getMessage(), e);
            }
            this.dbFactory.freeConnection(con);
        }
        return result;
    }

    /**
     * Moves the labels homed in a subcell to a new back office subcell and clears
     * their last transceiver response list.
     *
     * @param subcellId
     *            the subcell id
     * @param newBackOfficeSubcellId
     *            the subcell the labels are moved to
     * @throws DatabaseProblemException
     *             in case of database problems
     */
    public void deleteSubcellFromPricerLabelTable(final String subcellId,
            final String newBackOfficeSubcellId) throws DatabaseProblemException {
        // No label rows are deleted. Labels homed in the old subcell are rehomed to
        // newBackOfficeSubcellId and their LASTTRXRESPONSELIST is emptied.
        IConnection con = null;
        try {
            con = this.dbFactory.createConnection();
            // The parameter order matters: the new id fills the SET clause and the old id fills
            // the WHERE clause. Swapping them would move labels from the back-office subcell into
            // the removed one.
            executeUpdate(con,
                    "UPDATE PricerLabel set LASTTRXRESPONSELIST = '', PLHOMESUBCELLID = ? WHERE PLHOMESUBCELLID = ?",
                    newBackOfficeSubcellId, subcellId);
        } catch (SQLException e) {
            log.error("E26391 : Exception in changing removed subcell " + subcellId + " message: " + e.getMessage(), e);
            throw new DatabaseProblemException(
                    "Exception in changing removed subcell " + subcellId + " message: " + e.getMessage());
        } finally {
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Delete subcells and trx mapping
     *
     * @param subcellId
     *            the subcell id
     * @throws DatabaseProblemException
     *             in case of database problems
     */
    public void deleteSubcell(final String subcellId) throws DatabaseProblemException {
        // Removes the subcell row and then its mappings on one connection. If the first delete
        // throws, the mappings stay. Labels homed in the subcell are not changed here.
        IConnection con = null;
        try {
            con = this.dbFactory.createConnection();
            executeUpdate(con, "DELETE FROM SUBCELL WHERE SUBCELLID = ?", subcellId);
            executeUpdate(con, "DELETE FROM SUBCELLTRXMAP WHERE SCMSUBCELLID = ?", subcellId);
        } catch (SQLException e) {
            log.error("E26059 : Database problem when deleting subcell, message: " + e.getMessage());
            throw new DatabaseProblemException("Database problem when deleting subcell, message: " + e.getMessage());
        } finally {
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Gets the base station address.
     *
     * @param bsName
     *            The base station name.
     * @return The address of the base station.
     */
    public String getBSAddress(String bsName) {
        // The reverse of getBSName. It returns the first BSADDRESS for the name, or null when
        // there is no row or after a logged SQL error.
        IConnection con = null;
        ResultSet rs = null;
        String bsAddress = null;
        IPreparedStatement stmt = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement(" SELECT BSADDRESS FROM BASESTATION WHERE BSNAME =?", con,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, bsName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bsAddress = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("E26062 : " + e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26063 : " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }

        return bsAddress;
    }

    /**
     * Updates the roam level and roam sweep of a label.
     *
     * @param roamLevel
     *            the new roam level.
     * @param roamSweep
     *            the new roam sweep.
     * @param barcode
     *            the barcode of the label we want to update.
     */
    @Transactional
    public void updateRoamStage(RoamLevel roamLevel, int roamSweep, ValidESLBarcode barcode) {
        // A write transaction around the repository call. The call receives the level's numeric
        // id, the sweep and the raw barcode string.
        roamInfoRepo.saveRoamLevelValues(roamLevel.getId(), roamSweep, barcode.getBarcode());
    }

    /**
     * Checks if is pl in roam table, and if so sets its roam stage on the request data.
     *
     * @param plftData
     *            the roam request data
     * @return true, if is pl in roam table
     */
    @Transactional(readOnly = true)
    public boolean isPLInRoamTable(PLFTRequestDataRoam plftData) {
        // The raw barcode string is the lookup key. When a row exists, the request data is changed
        // as a side effect: it gets the level mapped back from its stored id, the sweep, and a new
        // Timestamp copy of the time roaming began.
        final PLRoamInfoEntity plRoamInfo = roamInfoRepo.findOne(plftData.getPlftRequest().getBarcode().getBarcode());
        if (plRoamInfo != null) {
            plftData.setRoamStage(RoamLevel.getRoamLevel(plRoamInfo.getRoamLevel()), plRoamInfo.getRoamSweep(),
                    new Timestamp(plRoamInfo.getTimeEnterdRoaming().getTime()));
            return true;
        }
        return false;
    }

    /**
     * Read-only lookup by barcode string. It returns null when the label has no roam row.
     */
    @Transactional(readOnly = true)
    public PLRoamInfoEntity getRoamingData(ValidESLBarcode barcode) {
        return roamInfoRepo.findOne(barcode.getBarcode());
    }

    /**
     * Builds a RoamStage with the same mapping that isPLInRoamTable applies. It returns null when
     * the label is not in the roam table.
     */
    public RoamStage getRoamingStage(ValidESLBarcode barcode) {
        RoamStage result = null;
        PLRoamInfoEntity plRoamInfo = getRoamingData(barcode);
        if (plRoamInfo != null) {
            result = new RoamStage(RoamLevel.getRoamLevel(plRoamInfo.getRoamLevel()), plRoamInfo.getRoamSweep(),
                    new Timestamp(plRoamInfo.getTimeEnterdRoaming().getTime()));
        }
        return result;
    }

    /**
     * Insert pricer label into Roam table
     *
     * @param plftData
     *            the roam request data
     */
    @Transactional
    public void insertRoamingData(PLFTRequestDataRoam plftData) {
        // Builds the entity from the request's barcode and from the roam stage's level id, sweep
        // and entry time. Each of these must be set on plftData before this call.
        roamInfoRepo.save(new PLRoamInfoEntity(plftData.getPlftRequest().getBarcode().getBarcode(),
                plftData.getRoamStage().getRoamLevel().getId(), plftData.getRoamStage().getRoamSweep(),
                plftData.getRoamStage().getEnteredRoaming()));
    }

    /**
     * updateTotalTransmission
     *
     * @param subcellId
     *            subcell id
     * @param totalTransmissionTime
     *            new total transmission time
     */
    public void updateTotalTransmission(String subcellId, long totalTransmissionTime) {
        // Overwrites the stored total with the given value; nothing is added to the old total.
        // Failures are only logged, so the stored value may lag behind the caller's.
        IConnection con = null;
        IPreparedStatement stmt = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement(
                    "UPDATE SUBCELL SET SUBCELLTRANSMISSIONTIME = ? WHERE SUBCELLID = ?", con);
            stmt.setLong(1, totalTransmissionTime);
            stmt.setString(2, subcellId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("E26080 : Exception in updating total transmission time for SUBCELL {} : {}", subcellId,
                    e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26081 : Exception in closing Resultset {}", e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Stores the time as a raw long, the same form that getSubcell reads back with getLong.
     */
    public void updateLastCalibrationTime(String subcellId, long time) {
        IConnection con = null;
        IPreparedStatement stmt = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory
                    .createPreparedStatement("UPDATE SUBCELL SET LASTCALIBRATIONTIME = ? WHERE SUBCELLID = ?", con);
            stmt.setLong(1, time);
            stmt.setString(2, subcellId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("E26315 : Exception in updating LastCalibrationTime for SUBCELL " + subcellId + " : "
                    + e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26316 : Exception in closing Resultset " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * resets LastCalibrationTime for all subcells
     */
    public void resetLastCalibrationTime() {
        // Updates every row in SUBCELL, because the statement has no WHERE clause.
        IConnection con = null;
        IPreparedStatement stmt = null;
        try {
            con = this.dbFactory.createConnection();
            stmt = this.dbFactory.createPreparedStatement("UPDATE SUBCELL SET LASTCALIBRATIONTIME = ?", con);
            Calendar cal = new GregorianCalendar();
            // Month 0 is January, and the time is set in the default time zone. Calendar.set does
            // not clear the millisecond field, so the current millisecond carries over. In a UTC
            // zone the stored value is 0 to 999; one hour east of UTC it is -3600000 plus those
            // milliseconds.
            cal.set(1970, 0, 1, 0, 0, 0);
            stmt.setLong(1, cal.getTimeInMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("E26317 : Exception in resetting LastCalibrationTime for all subcells : {}", e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                log.error("E26318 : Exception in closing Resultset " + e.getMessage());
            }
            this.dbFactory.freeConnection(con);
        }
    }

    /**
     * Purge false ack test statistics.
     */
    public void purgeFalseAckStats() {
        GregorianCalendar cal = new GregorianCalendar();
        // The lifetime in days is negated so that add moves the calendar backwards. If the
        // parameter is 30, the cutoff is the day 30 days before today.
        int numberOfDays = 0 - this.systemParameter.getInt(SystemParameters.LOGS_LIFE_TIME);
        cal.add(Calendar.DATE, numberOfDays);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        try (final QueryExecutor qe = new QueryExecutor();) {
            // The strict comparison keeps rows dated on the cutoff day itself. The date string
            // comes from the formatter above and is concatenated into the SQL. Any exception is
            // logged and swallowed, so a failed purge leaves the rows in place.
            qe.executeUpdate("DELETE FROM false_ack_test_stat WHERE date < '" + date + "';");
        } catch (Exception e) {
            log.error("E26457 : Exception when purging false ack stats " + e.getMessage(), e);
        }
    }
}
