/*
 * Stores and reads per-label data for display-managed (DM) electronic shelf labels. It keeps one
 * DMPLREGISTER row per page of a label, with an ACTIVE flag. It also keeps firmware state and
 * revision in ESLTRANSMISSIONINFO and lists label barcodes by driver feature or by info view. The
 * register methods share getSecondPrimaryRegister, so their queries and updates only touch
 * register 0 and one second register. Most methods open a connection from dbFactory and free it in
 * a finally block; on SQL errors they log and return -1, an empty or partial list, or nothing.
 * insertPLRegisterAndInfoXXX and removeDMData instead run on a connection or QueryExecutor that
 * the caller owns.
 */
package se.tortevio.pricerlabel.dm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.jpa.repositories.LinkRepository;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.jpa.repositories.PricerLabelRepository;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Registered under an explicit bean name, which getSingleton does not use; it looks the bean up by
 * class.
 */
@Service("DMPLDBManager")
public class DMPLDBManager extends PLDBManager {

    private static final Logger log = LogManager.getLogger(DMPLDBManager.class);

    //Services
    private final DeviceCapabilityReaderInternal deviceCapabilityReader;
    //Repo
    protected final PricerLabelRepository pricerLabelRepository;
    protected final LinkRepository linkRepository;
    /**
     * Handed to the superclass as well; this class uses it in getESLsFromViewId to read all models
     * and their info views.
     */
    protected final ESLConfigurationService eslConfigurationService;

    /**
     * Spring constructor injection; most dependencies go straight to PLDBManager, and the ones
     * this class queries directly are also kept here.
     */
    @Autowired
    DMPLDBManager(
            ItemPropertyServiceInternal itemPropertyService,
            DeviceCapabilityReaderInternal deviceCapabilityReader,
            LinkPropertyService linkPropertyService,
            IDBFactory dbFactory,
            SystemParameterInternal systemParameter,
            PricerLabelDao pricerLabelDao,
            PLRoamInfoRepository repoRoamInfo,
            PricerLabelRepository pricerLabelRepository,
            LinkRepository linkRepository,
            ESLConfigurationService eslConfigurationService
    ) {
        // pricerLabelRepository and linkRepository are not part of the superclass call and are
        // only stored in this class.
        super(itemPropertyService, deviceCapabilityReader, linkPropertyService, dbFactory, systemParameter, pricerLabelDao, repoRoamInfo, eslConfigurationService);
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.linkRepository = linkRepository;
        this.pricerLabelRepository = pricerLabelRepository;
        this.eslConfigurationService = eslConfigurationService;
    }

    /**
     * Returns the Spring-managed bean from the context holder, for callers that cannot have it
     * injected; synchronized serializes these lookups.
     */
    public static synchronized DMPLDBManager getSingleton() {
        return PricerApplicationContextHolder.getBean(DMPLDBManager.class);
    }

    /**
     * Inserts one register row per page, with register 0 active and every other one inactive; for
     * example nofPages = 3 gives REGID 0 (ACTIVE 1), 1 (0) and 2 (0), and nofPages <= 0 inserts
     * nothing. It runs on the caller's connection, so the transaction and closing stay with the
     * caller.
     */
    public void insertPLRegisterAndInfoXXX(final Connection con, final ValidESLBarcode barcode,
            final int nofPages) throws SQLException {
        QueryExecutor qe = new QueryExecutor(con);
        for (int reg = 0; reg < nofPages; reg++) {
            String sql = "INSERT INTO DMPLREGISTER "
                    + "(REGPLIDREF,PLBARCODE,REGID,ACTIVE) "
                    + "VALUES (" + barcode.getPLId() + ",'" + barcode.getBarcode() + "',"
                    + reg + "," + (reg == 0 ? 1 : 0) + ")".toUpperCase();
            qe.executeUpdate(sql);
        }
    }

    /**
     * Returns the REGID of whichever of register 0 and the second primary register is inactive, or
     * -1 when none matches or the query fails. When the second register is 0 (single-register DM
     * label), the IN list holds only 0. When it is -1, no inserted REGID matches it, so the query
     * in practice only looks at register 0.
     */
    public int getInActiveRegisterForPL(ValidESLBarcode eslBarcode, ESLType eslType, DeviceCapabilities devCap) {
        final int secondRegID = getSecondPrimaryRegister(eslBarcode, eslType, devCap);
        String query = ("SELECT REGID FROM "
                + "DMPLREGISTER "
                + "WHERE REGPLIDREF = ? AND REGID IN( 0, ?) AND ACTIVE = 0").toUpperCase();
        IConnection con = null;
        IPreparedStatement queryStmt = null;
        ResultSet rsPL = null;
        int inActiveRegisterID = -1;

        try {
            con = dbFactory.createConnection();
            // Read-only scrollable result; only forward next() calls are used below.
            queryStmt = dbFactory.createPreparedStatement(query, con, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            queryStmt.setLong(1, eslBarcode.getPLId());
            queryStmt.setLong(2, secondRegID);
            rsPL = queryStmt.executeQuery();
            // Only the first matching row is returned; a second row means both registers are
            // inactive, which is logged as a warning rather than treated as an error.
            if (rsPL.next()) {
                inActiveRegisterID = rsPL.getInt("REGID");
                if (rsPL.next()) {
                    log.warn("W42997 : More than one inactive primary register found.");
                }
            }
        } catch (SQLException e) {
            log.error("E42818 : Exception in DMPLDBManager getKeyCodeStatus " + e.getMessage(), e);
        } finally {
            try {
                if (rsPL != null) {
                    rsPL.close();
                }
                if (queryStmt != null) {
                    queryStmt.close();
                }
            } catch (SQLException e) {
                log.error("E42820 : Exception in closing PreparedStatement " + e.getMessage(), e);
            }

            // Runs even after a failure, so the pooled connection is handed back in every case,
            // including when createConnection itself threw and con is still null.
            dbFactory.freeConnection(con);
        }
        return inActiveRegisterID;
    }

    /**
     * Both deletes go into one batch on the caller's QueryExecutor, so they share the caller's
     * transaction; register rows are matched by barcode and loaded-view rows by PL id.
     */
    public void removeDMData(QueryExecutor qe, ValidESLBarcode barcode) throws SQLException {
        if (qe == null) {
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");
        }
        List<String> queries = new ArrayList<>();
        queries.add("DELETE FROM DMPLREGISTER WHERE PLBARCODE = '" + barcode.getBarcode() + "'");
        queries.add("Delete from ecloadedviews where plID = " + barcode.getPLId());
        qe.executeBatch(queries);
    }

    /**
     * Mirror of getInActiveRegisterForPL: returns the REGID of the active one of register 0 and
     * the second primary register, or -1 when none is active or the query fails.
     */
    public int getActiveRegisterForPL(ValidESLBarcode eslBarcode, ESLType eslType, DeviceCapabilities devCap) {

        int secondRegID = getSecondPrimaryRegister(eslBarcode, eslType, devCap);
        int activeRegisterID = -1;
        String query = ("SELECT REGID FROM "
                + "DMPLREGISTER "
                + "WHERE REGPLIDREF = ? AND REGID IN( 0, ?) AND ACTIVE = 1").toUpperCase();
        IConnection con = null;
        IPreparedStatement queryStmt = null;
        ResultSet rsPL = null;

        try {
            con = dbFactory.createConnection();
            queryStmt = dbFactory.createPreparedStatement(query, con, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            queryStmt.setLong(1, eslBarcode.getPLId());
            queryStmt.setLong(2, secondRegID);
            rsPL = queryStmt.executeQuery();
            if (rsPL.next()) {
                activeRegisterID = rsPL.getInt("REGID");
                // Two active rows break the rule that only one register of the pair is active, so
                // the stack trace is logged to find the caller.
                if (rsPL.next()) {
                    log.warn("W43646 : More than one active primary register found, stacktrace: " + LogUtil.getCurrentStackTrace());
                }
            }
        } catch (SQLException e) {
            log.error("E43668 : Exception in DMPLDBManager getKeyCodeStatus " + e.getMessage(), e);
        } finally {
            try {
                if (rsPL != null) {
                    rsPL.close();
                }
                if (queryStmt != null) {
                    queryStmt.close();
                }
            } catch (SQLException e) {
                log.error("E43670 : Exception in closing PreparedStatement " + e.getMessage(), e);
            }

            dbFactory.freeConnection(con);
        }
        return activeRegisterID;
    }

    /**
     * Chooses the partner of register 0. If the label type supports preloading, it is the driver's
     * secondary price page. If the label is a plain DM display it is 0, so queries on IN (0, 0)
     * see just register 0. Otherwise it logs a warning and returns -1.
     */
    private int getSecondPrimaryRegister(ValidESLBarcode barcode, ESLType eslType, DeviceCapabilities devCap) {
        EslDriverType driverType = devCap.getDriverType();
        if (eslType.isSupportsPreloading(barcode)) {
            return driverType.getSecondaryPricePage();
        } else if (driverType.getDisplayType() == EslDisplayType.DM) {
            //Is dm and only has 1 register, return 0
            return 0;
        } else {
            log.warn(
                    "L65217 : Internal warning : Trying to get secondary price register for ESL which does not support preloading: " + barcode + LogUtil.getCurrentStackTrace());
        }
        return -1;
    }

    /**
     * Flips ACTIVE on register 0 and the second register in one UPDATE, so the pair swaps in a
     * single statement. For example, REGID 0 = 1 and REGID 1 = 0 become 0 and 1. The count check
     * expects exactly two rows. A single-register DM label, where the second register is 0,
     * matches one row and logs the warning with count 1.
     */
    public void toggleRegisterStates(ValidESLBarcode barcode, ESLType eslType, DeviceCapabilities devCap) {
        final int secondPrimaryReg = getSecondPrimaryRegister(barcode, eslType, devCap);

        IConnection connection = null;
        PreparedStatement pstmt = null;
        try {
            connection = dbFactory.createConnection();
            String sql
                    = "UPDATE DMPLREGISTER SET ACTIVE = (CASE WHEN ACTIVE =1 THEN 0 ELSE 1 END) "
                    + "WHERE PLBARCODE=? AND REGID IN (0,?)";
            // Prepares directly on the underlying JDBC connection rather than through dbFactory;
            // the statement is closed below and the connection returned via freeConnection.
            pstmt = connection.getConnection().prepareStatement(sql);
            pstmt.setString(1, barcode.getBarcode());
            pstmt.setInt(2, secondPrimaryReg);
            int count = pstmt.executeUpdate();
            if (count != 2) {
                log.warn("W43623 : State of {} registers was toggled but only two was expected. PL :{}", count, barcode);
            }

        } catch (SQLException e) {
            log.error("E43619 : Exception occurred while determining current active page for PL :{}", barcode, e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("E43935 : Failed to close jdbc resources.", e);
            }
            dbFactory.freeConnection(connection);
        }
    }

    /**
     * Collects barcodes of linked labels whose type id belongs to a driver with the DM feature and
     * whose firmware state is NOTOK. Barcodes that fail ValidESLBarcode validation are logged and
     * skipped, so the list may be shorter than the row count.
     */
    public List<ValidESLBarcode> getAllDmEslsForFWUpgrade() {
        ArrayList<ValidESLBarcode> dmEslList = new ArrayList<>();
        // Builds the IN list from device capabilities; for example, two DM-capable drivers with
        // type ids 5 and 7 yield "5,7".
        String types = deviceCapabilityReader.getAllDeviceCapabilities()
                .stream()
                .map(DeviceCapabilities::getDriverType)
                .filter(o -> o.hasFeature(EslFeature.DM, null))
                .map(o -> Integer.toString(o.getType()))
                .collect(Collectors.joining(","));

        // A label appears once per matching LINK and ESLTRANSMISSIONINFO row pair; the list does
        // not drop duplicates.
        String sql
                = "SELECT A.PLBARCODE FROM PRICERLABEL A, LINK B, ESLTRANSMISSIONINFO C WHERE A.PLID=B.LINPLIDREF "
                + "AND A.PLBARCODE=C.PLBARCODE AND C.FWSTATE =" + FirmwareStates.NOTOK.value() + " "
                + "AND A.PLTYPEIDREF IN (" + types + ")";
        IConnection con = null;
        IStatement statement = null;
        ResultSet rs = null;
        try {
            con = dbFactory.createConnection();
            statement = dbFactory.createStatement(con);
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                try {
                    dmEslList.add(new ValidESLBarcode(rs.getString("PLBARCODE")));
                } catch (InvalidBarcodeException e) {
                    log.error("E70205 : Unable to validate barcode read from database: {}", rs.getString("PLBARCODE"));
                }
            }
        } catch (SQLException e) {
            log.error("E43785 : Error - could not get list of ESLs to upgrade", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("E43786 : Error occured in DMPLDBManager closing statement: {}", e.getMessage());
            }
            dbFactory.freeConnection(con);
        }
        return dmEslList;
    }

    /**
     * Sets FWSTATE for one barcode. The affected row count is not checked, so a barcode with no
     * ESLTRANSMISSIONINFO row changes nothing but still logs the info message. SQL errors are
     * logged, not thrown.
     */
    public void updateFWState(final FirmwareStates fwState, final ValidESLBarcode barcode) {
        IConnection con = null;
        IStatement statement = null;
        String query = "UPDATE ESLTRANSMISSIONINFO SET FWSTATE = " + fwState.value() + " WHERE PLBARCODE='" + barcode.getBarcode() + "'";
        try {
            con = dbFactory.createConnection();
            statement = dbFactory.createStatement(con);
            statement.executeUpdate(query);
            log.info("I43787 : Firmware state of ESL {} updated to {}", barcode, fwState);
        } catch (SQLException e) {
            log.error("E43788 : Error - could not update FWSTATE of ESL {} to {}", barcode, fwState, e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("E43789 : Error occured in DMPLDBManager closing statement: {}", e.getMessage());
            }
            dbFactory.freeConnection(con);
        }
    }

    /**
     * Same pattern as updateFWState for FWREV: one UPDATE by barcode, no row-count check, errors
     * logged and swallowed.
     */
    public void updateFWRevision(final int frmwreRev, final ValidESLBarcode barcode) {
        String query = "UPDATE ESLTRANSMISSIONINFO SET FWREV = " + frmwreRev + " WHERE PLBARCODE='" + barcode.getBarcode() + "'";
        IConnection con = null;
        IStatement statement = null;
        try {
            con = dbFactory.createConnection();
            statement = dbFactory.createStatement(con);
            statement.executeUpdate(query);
            log.info("I43797 : Firmware revision of ESL {} updated to {}", barcode, frmwreRev);
        } catch (SQLException e) {
            log.error("E43798 : Error - could not update FW revision of ESL {} to {}", barcode, frmwreRev, e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("E43799 : Error occured in DMPLDBManager closing statement: {}", e.getMessage());
            }
            dbFactory.freeConnection(con);
        }
    }

    /**
     * Uses the same DM driver-type filter as getAllDmEslsForFWUpgrade but joins against ECLINK and
     * has no firmware-state condition, so it returns every linked DM label.
     */
    public List<ValidESLBarcode> getAllDmEsls() {
        ArrayList<ValidESLBarcode> dmEslList = new ArrayList<>();
        String types = deviceCapabilityReader.getAllDeviceCapabilities()
                .stream()
                .map(DeviceCapabilities::getDriverType)
                .filter(o -> o.hasFeature(EslFeature.DM, null))
                .map(o -> Integer.toString(o.getType()))
                .collect(Collectors.joining(","));

        String sql = "SELECT PLBARCODE FROM PRICERLABEL A, ECLINK B WHERE A.PLID=B.LINPLIDREF AND A.PLTYPEIDREF IN(" + types + ")";
        IConnection con = null;
        IStatement statement = null;
        ResultSet rs = null;
        try {
            con = dbFactory.createConnection();
            statement = dbFactory.createStatement(con);
            rs = statement.executeQuery(sql);
            while (rs.next()) {
                try {
                    dmEslList.add(new ValidESLBarcode(rs.getString("PLBARCODE")));
                } catch (InvalidBarcodeException e) {
                    log.error("E44044 : Unable to validate barcode read from database: {}", rs.getString("PLBARCODE"));
                }
            }
        } catch (SQLException e) {
            log.error("E43800 : Error - could not get list of ESLs to upgrade", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("E43801 : Error occured in DMPLDBManager closing statement: {}", e.getMessage());
            }
            dbFactory.freeConnection(con);
        }
        return dmEslList;
    }

    /**
     * Sets register 0 active and every other register of the label inactive, across all pages and
     * not only the preloading pair. For example, a 3-page label ends as REGID 0 = 1, 1 = 0, 2 = 0,
     * the same state insertPLRegisterAndInfoXXX creates. Errors are logged only.
     */
    public void resetActivePage(ValidESLBarcode barcode) {
        String sql = "UPDATE DMPLREGISTER SET ACTIVE "
                + "= (CASE WHEN REGID=0 THEN 1 ELSE 0 END) "
                + " WHERE PLBARCODE='" + barcode.getBarcode() + "'";

        IConnection connection = null;
        IStatement statement = null;
        try {
            connection = dbFactory.createConnection();
            statement = dbFactory.createStatement(connection);
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            log.error("E43846 : Exception occure while determining current active page for PL :{}", barcode, e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("E43847 : Error occured in DMPLDBManager closing statement: {}", e.getMessage());
            }
            dbFactory.freeConnection(connection);
        }
    }

    /**
     * Finds every model that has an info view whose numeric id equals viewId's, then returns
     * barcodes of labels linked to any of those models. Results are gathered in a HashSet, so a
     * label reached through several rows appears once and the returned order is not defined.
     */
    public List<ValidESLBarcode> getESLsFromViewId(ConfigId viewId) {
        Set<ValidESLBarcode> result = new HashSet<>();
        QueryExecutor qe = null;
        List<ESLModel> eslModels = eslConfigurationService.getAllModels();

        HashSet<Integer> eslModelsWithViewId = new HashSet<>();
        // Ids are compared as ints with ==, so two ConfigId objects with equal numeric ids count
        // as the same view.
        for (ESLModel eslModel : eslModels) {
            for (ESLView eslView : eslModel.getInfoViews()) {
                if (viewId.getId() == eslView.getId().getId()) {
                    eslModelsWithViewId.add(eslModel.getId().getId());
                }
            }
        }
        // The HashSet keeps each model id once in the IN list, even when a model holds the view
        // more than once.
        String eslModelIds = eslModelsWithViewId.stream().map(e -> Integer.toString(e)).collect(Collectors.joining(","));
        try {
            String sql = "SELECT PL.PLBARCODE FROM PRICERLABEL PL, ECLINK LI "
                    + "WHERE LI.ECMODEL_ID IN (" + eslModelIds + ") "
                    + "AND LI.LINPLIDREF = PL.PLID";
            // Built without a connection argument, unlike the caller-supplied executor in
            // removeDMData; it is closed in the finally block.
            qe = new QueryExecutor();
            ResultSet rs = qe.executeQuery(sql);
            while (rs.next()) {
                try {
                    result.add(new ValidESLBarcode(rs.getString(1)));
                } catch (InvalidBarcodeException e) {
                    log.error("E44024 : Unable to add barcode to result, invalid barcode in db: {}", e.getMessage(), e);
                }
            }
        } catch (SQLException e) {
            log.error("E44023 : SQL Error during SVDM label get: {}", e.getMessage(), e);
        } finally {
            if (qe != null) {
                qe.close();
            }
        }

        // Copies the de-duplicated set into a list; its order follows the HashSet, not the
        // database.
        return new ArrayList<>(result);
    }
}
