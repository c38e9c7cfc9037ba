package se.tortevio.pricerlabel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.concurrent.BackgroundJob;
import se.tortevio.basesupport.concurrent.BackgroundJobDispatcherImpl;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.report.EslHistory;
import se.tortevio.basesupport.pojo.report.EslStatusHistory;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.NoDataFoundFoundException;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.jpa.entity.LinkEntity;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.r3_3.remote.RemoteIRKey;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.exception.NoSubcellFoundException;

/**
 *
 * Handles database persistence for pricer labels and links.
 *
 *
 */
@Component("PLDBManager")
public class PLDBManager {

    private static final Logger log = LogManager.getLogger(PLDBManager.class);

    /**
     * Every connection this class creates through the factory is handed back with freeConnection
     * in a finally block of the same method, so no connection outlives the call that opened it.
     */
    protected final IDBFactory dbFactory;
    /**
     * Resolves property names to their definitions; writes use the definition's source type (LABEL
     * or LINK) to decide where a property belongs, and reads map stored names back to
     * ItemPropertyId keys.
     */
    private final ItemPropertyServiceInternal itemPropertyService;
    /**
     * Used to build comma-separated lists of label type ids, split by whether the driver type has
     * the IR_KEY feature, for the IN clauses of the link queries.
     */
    protected final DeviceCapabilityReaderInternal deviceCapabilityReader;

    /**
     * Entity-level access to a label's links and their properties, used by the item lookup and by
     * both updateLinkProperties overloads instead of hand-written SQL.
     */
    private final LinkPropertyService linkPropertyService;

    /**
     * Parses POSITION property values that arrive as JSON into Position objects before they are
     * turned into the stored text form.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Source of the price change statistic switch that gates the history counters, and of the
     * store key code.
     */
    private final SystemParameterInternal systemParameter;
    private final PricerLabelDao pricerLabelDao;
    /**
     * Roaming rows keyed by the barcode string; clearRoamingInfo is the only method that uses it.
     */
    private final PLRoamInfoRepository repoRoamInfo;
    /**
     * Supplies the full ESL configuration that processAllEsls uses both to limit its query to
     * known model ids and to turn model ids into model names.
     */
    protected ESLConfigurationService eslConfigurationService;

    /**
     * Spring fills every collaborator through this constructor; the ObjectMapper is the one field
     * built locally.
     */
    @Autowired
    protected PLDBManager(ItemPropertyServiceInternal itemPropertyService,
            DeviceCapabilityReaderInternal deviceCapabilityReader,
            LinkPropertyService linkPropertyService,
            IDBFactory dbFactory,
            SystemParameterInternal systemParameter,
            PricerLabelDao pricerLabelDao,
            PLRoamInfoRepository repoRoamInfo,
            ESLConfigurationService eslConfigurationService) {

        this.dbFactory = dbFactory;
        this.itemPropertyService = itemPropertyService;
        this.deviceCapabilityReader = deviceCapabilityReader;
        this.linkPropertyService = linkPropertyService;
        this.systemParameter = systemParameter;
        this.pricerLabelDao = pricerLabelDao;
        this.repoRoamInfo = repoRoamInfo;
        this.eslConfigurationService = eslConfigurationService;
    }

    /**
     * Handles sql creation and updating label information.
     *
     * @param con Connection to use.
     * @param barcode Barcode to create
     * @param Plstate The label state
     * @param subcell Home subcell
     * @param eslProperties The ESL properties.
     * @throws SQLException
     */
    public void insertPricerLabelInfo(IConnection con, ValidESLBarcode barcode, byte Plstate, Subcell subcell, List<PropertyValue> eslProperties) throws SQLException {
        // Create the main PL info
        final long plId = barcode.getPLId();

        // Writes one pricerlabel row keyed by the id taken from the barcode, then one
        // pricerlabel_properties row for each given property that has a value, a system definition
        // with LABEL as source and is not a label column. Everything runs on the caller's
        // connection and nothing is committed here, so the caller decides whether the label and
        // its properties are kept together.
        final String plInsertSql = "INSERT INTO pricerlabel (plId,plbarcode,plstate,plhomesubcellid,pltypeidref) VALUES(?,?,?,?,?)";
        // Try-with-resources closes only the statement; the connection belongs to the caller and
        // stays open for the property inserts below and any later work.
        try ( IPreparedStatement plInsertStmt = dbFactory.createPreparedStatement(plInsertSql, con)) {
            plInsertStmt.setLong(1, plId);
            plInsertStmt.setString(2, barcode.getBarcode());
            plInsertStmt.setByte(3, Plstate);
            plInsertStmt.setString(4, subcell.getSubcellId());
            plInsertStmt.setInt(5, barcode.getPLTypeId());

            plInsertStmt.executeUpdate();
        }

        // A null list writes the label row alone; an empty list does the same, because the loop
        // below then never runs.
        if (eslProperties != null) {
            final String plPropInsertSql = "INSERT INTO pricerlabel_properties (BARCODE,PROPERTY_NAME,VALUE) VALUES(?,?,?)";

            // One prepared statement serves every property row; all three parameters are set again
            // before each executeUpdate, so no value from the previous row can carry over.
            try ( IPreparedStatement plInsertStmt = dbFactory.createPreparedStatement(plPropInsertSql, con)) {
                for (final PropertyValue propertyValue : eslProperties) {
                    // Properties whose value is null are skipped without a log entry.
                    if (propertyValue.getValue() != null) {
                        // The system definition, not the name, decides whether the value is stored
                        // and in which form; a property that has no system definition yields null
                        // here.
                        final SystemDefinedItemProperty itemProperty = itemPropertyService.getProperty(propertyValue.getId().getName()).getSystemDefinition();
                        // Only LABEL-sourced properties are saved as name/value rows; a defined
                        // property with another source type is passed over silently, while a
                        // missing definition is logged in the else branch.
                        if (itemProperty != null && itemProperty.getSourceType() == ItemPropertyId.ItemPropertySourceType.LABEL) {

                            // Properties that map to a column of the pricerlabel table itself are
                            // not duplicated as name/value rows; they are only logged and dropped.
                            if (itemPropertyService.isLabelColumnProperty(itemProperty.getDefaultItemPropertyId())) {
                                log.warn("L44729 : Failed to save property {} for ESL: {}", propertyValue.getId().getName(), barcode.getBarcode());
                            } else {
                                String value = propertyValue.getValue();
                                // POSITION values are accepted in two input forms: first as JSON
                                // mapped onto Position, then, when that parse fails, through
                                // restorePosition; either way convertPosition produces the single
                                // text form that is stored.
                                if (itemProperty.getType() == ItemPropertyId.ItemPropertyType.POSITION) {
                                    try {
                                        value = ConversionUtil.convertPosition(objectMapper.readValue(value, Position.class));
                                    } catch (IOException ex) {
                                        try {
                                            value = ConversionUtil.convertPosition(ConversionUtil.restorePosition(value));
                                        } catch (IOException ex2) {
                                            log.warn("L44770 : Failed to convert value '{}' to geo position", value);
                                            // When both parses fail the value becomes null, so the
                                            // guard below writes no row for it and the caller sees
                                            // only the warning.
                                            value = null;
                                        }
                                    }
                                }
                                // Skips the insert for positions that could not be converted,
                                // keeping unreadable coordinates out of the table.
                                if (value != null) {
                                    plInsertStmt.setString(1, barcode.getBarcode());
                                    plInsertStmt.setString(2, propertyValue.getId().getName());
                                    plInsertStmt.setString(3, value);

                                    plInsertStmt.executeUpdate();
                                }
                            }
                        } else if (itemProperty == null) {
                            // A property with no system definition gets a warning and no row.
                            log.warn("L44741 : Failed to save property {} for ESL: ", propertyValue.getId().getName(), barcode.getBarcode());
                        }
                    }
                }
            }
        }
    }

    /**
     * Update label information in db.
     *
     * @param con The connection.
     * @param subcell The homesubcell
     * @param barcode The barcode
     * @param eslProperties The ESL properties.
     * @throws SQLException
     */
    public void updatePLInfo(IConnection con, Subcell subcell, ValidESLBarcode barcode, List<PropertyValue> eslProperties) throws SQLException {
        // Unlike insertPricerLabelInfo, this replaces the label's whole property set: it deletes
        // every stored row for the barcode and inserts the given ones again, so a property left
        // out of eslProperties disappears. The list must not be null here, as the loop below uses
        // it without a null check; an empty list leaves the label with no property rows.
        final long plId = barcode.getPLId();

        // Update home subcell and barcode if a subcell is given.
        if (subcell != null) {
            // With a subcell the row found by plId gets both the new home subcell and the current
            // barcode text; with a null subcell the pricerlabel row is not touched at all.
            final String plStateUpdateSubcellSql = "UPDATE pricerlabel SET PLHOMESUBCELLID = ?, PLBARCODE = ? where plId = ?";
            try ( IPreparedStatement plStateUpdateStmt = dbFactory.createPreparedStatement(plStateUpdateSubcellSql, con)) {
                plStateUpdateStmt.setString(1, subcell.getSubcellId());
                plStateUpdateStmt.setString(2, barcode.getBarcode());
                plStateUpdateStmt.setLong(3, plId);

                plStateUpdateStmt.executeUpdate();
            }
        }

        // Replace the stored label properties
        final String plPropDeleteSql = "DELETE FROM pricerlabel_properties WHERE BARCODE=?";

        // The delete is keyed by the barcode string, not by plId, matching how the property rows
        // are written.
        try (IPreparedStatement propertyDeleteStmt = dbFactory.createPreparedStatement(plPropDeleteSql, con)) {
            propertyDeleteStmt.setString(1, barcode.getBarcode());
            propertyDeleteStmt.executeUpdate();
        }

        // Same filtering and POSITION conversion as the insert path, so a property is stored in
        // the same form whether the label is created or updated.
        final String plPropInsertSql = "INSERT INTO pricerlabel_properties (BARCODE,PROPERTY_NAME,VALUE) VALUES(?,?,?)";
        try ( IPreparedStatement propertyInsertStmt = dbFactory.createPreparedStatement(plPropInsertSql, con)) {
            for (final PropertyValue propertyValue : eslProperties) {
                if (propertyValue.getValue() != null) {
                    final SystemDefinedItemProperty itemProperty = itemPropertyService.getProperty(propertyValue.getId().getName()).getSystemDefinition();
                    if (itemProperty != null && itemProperty.getSourceType() == ItemPropertyId.ItemPropertySourceType.LABEL) {
                        if (itemPropertyService.isLabelColumnProperty(itemProperty.getDefaultItemPropertyId())) {
                            log.warn("L44733 : Failed to save property {} for ESL: {}", propertyValue.getId().getName(), barcode.getBarcode());
                        } else {
                            String value = propertyValue.getValue();
                            if (itemProperty.getType() == ItemPropertyId.ItemPropertyType.POSITION) {
                                try {
                                    value = ConversionUtil.convertPosition(objectMapper.readValue(value, Position.class));
                                } catch (IOException ex) {
                                    try {
                                        value = ConversionUtil.convertPosition(ConversionUtil.restorePosition(value));
                                    } catch (IOException ex2) {
                                        log.warn("L44771 : Failed to convert value '{}' to geo position", value);
                                        value = null;
                                    }
                                }
                            }
                            if (value != null) {
                                propertyInsertStmt.setString(1, barcode.getBarcode());
                                propertyInsertStmt.setString(2, propertyValue.getId().getName());
                                propertyInsertStmt.setString(3, value);
                                propertyInsertStmt.executeUpdate();
                            }
                        }
                    } else {
                        // Here a null definition and a defined property with a source other than
                        // LABEL both produce a warning, whereas the insert path only logs null
                        // definitions.
                        log.warn("L44740 : Failed to save property {} for ESL: {}", propertyValue.getId().getName(), barcode.getBarcode());
                    }
                }
            }
        }
    }

    /**
     *
     * Remove roaming information for this barcode.
     *
     *
     * @param barcode the barcode
     */
    @Transactional
    public void clearRoamingInfo(ValidESLBarcode barcode) {
        // Looks the row up first so a label without roaming data is left alone instead of being
        // deleted by id; the method runs in one Spring transaction, so the lookup and the delete
        // share it.
        if (repoRoamInfo.findOne(barcode.getBarcode()) != null) {
            repoRoamInfo.delete(barcode.getBarcode());
        }
    }

    /**
     * Get a multilink from db.
     *
     * @param barcode The label to load links for
     * @param subcellService The subcell sevice to use
     * @return The multilink or null if none
     */
    public MultiLink getMultiLink(ValidESLBarcode barcode, SubcellServiceInternal subcellService) {
        // Passes a null connection, so the inner method closes its own executor. SQL errors are
        // logged at debug level and returned as null, the same value as a label with no links, so
        // callers cannot tell the two apart.
        try {
            return getMultiLink(null, barcode, subcellService);
        } catch (SQLException ex) {
            log.debug("L67342 : SQL Error, message:" + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Get a multilink from db.
     *
     * @param con Optional connection.
     * @param barcode The label to load links for
     * @param subcellService The subcell sevice to use
     * @return The multilink or null if none
     * @throws SQLException
     */
    public MultiLink getMultiLink(Connection con, ValidESLBarcode barcode, SubcellServiceInternal subcellService) throws SQLException {
        // Joins eclink to pricerlabel on plId and builds a single MultiLink from every link row of
        // the label, or returns null when the label has no link rows; the plId is written into the
        // SQL text as a number.
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT linplidref, ECMODEL_ID, linitemidref, plbarcode, plhomesubcellid, link_order, l.id link_id ");
        buf.append("from eclink l, pricerlabel p where linplidref = plId and plId = ");
        buf.append(barcode.getPLId());

        MultiLink link = null;
        ValidESLBarcode dbBarcode = null;
        // With a caller connection the executor runs on it; the finally block closes the executor
        // only when con is null, so a caller's connection and transaction stay open.
        final QueryExecutor qe = new QueryExecutor(con);
        try {
            ResultSet rs = qe.executeQuery(buf.toString());
            while (rs.next()) {
                // All rows are expected to use the same model, the first one is used.
                if (link == null) {
                    try {
                        dbBarcode = new ValidESLBarcode(rs.getString(4));
                    } catch (InvalidBarcodeException ex) {
                        log.warn("L90119 : " + ex.getMessage() + " from DB");
                        dbBarcode = barcode;
                    }
                    link = new MultiLink(dbBarcode, new ConfigId(rs.getInt(2)));
                } else {
                    // Rows of one label are expected to share a model; a row with a different
                    // model is logged and the first row's model stays, which is why
                    // updateModelOnAllLinks moves all rows at once.
                    if (!link.getModelId().equals(new ConfigId(rs.getInt(2)))) {
                        log.warn("L65438 : Internal database inconsistency, two multilinks claim to use different models, model1: "
                                + link.getModelId() + " model2: " + rs.getInt(2) + ". First model used.");
                    }
                }
                // The link row id selects that link's rows in eclink_properties, loaded by a
                // second query that uses the same connection.
                int linkId = rs.getInt("link_id");

                link.add(rs.getInt("LINK_ORDER"), new ValidItemId(rs.getString(3)), getLinkProperties(con, linkId));
                // Runs once per row, but every row of one label carries the same plhomesubcellid
                // from its single pricerlabel row, so each call sets the same subcell.
                link.setSubcell(getSubcell(subcellService, rs.getString(5), dbBarcode));
            }
        } finally {
            if (con == null) {
                qe.close();
            }
        }

        return link;
    }

    /**
     * Get subcell by id.
     *
     * @param subcellService The service to use
     * @param id The identifier
     * @param barcode The barcode to use in error log.
     * @return The subcell.
     */
    private static Subcell getSubcell(SubcellServiceInternal subcellService, String id, ValidESLBarcode barcode) {
        // Only the not-found case is caught: an id that no longer matches a subcell falls back to
        // the back office subcell, so a label that points at a removed subcell still yields a
        // usable MultiLink.
        Subcell subcell;
        try {
            subcell = subcellService.getSubcell(id);
        } catch (NoSubcellFoundException e) {
            log.warn("L65934 : Subcell: " + id + " in db for ESL: " + barcode + " does not exist, using backoffice subcell as home.");
            subcell = subcellService.getBackOfficeSubcell();
        }
        return subcell;
    }

    /**
     * Retrieves all currently linked labels for a specific item.
     *
     * @param itemId The item.
     * @param subcellService The subcell service.
     * @return The links.
     */
    public Collection<MultiLink> getMultiLink(ItemId itemId, SubcellServiceInternal subcellService) {
        // Finds every label linked to the item, then reloads all links of each label through
        // linkPropertyService, so a returned MultiLink also contains the label's links to other
        // items. Results are keyed by barcode; an SQL error is logged and the links built so far
        // are returned.
        IConnection conn = null;
        ResultSet rs = null;
        IPreparedStatement stmt = null;
        Map<String, MultiLink> links = new HashMap<>();
        try {
            conn = dbFactory.createConnection();
            stmt = dbFactory.createPreparedStatement("SELECT p.plbarcode, p.plhomesubcellid FROM eclink l1, pricerlabel p WHERE l1.linplidref = p.plId AND l1.LINITEMIDREF = ?", conn);
            stmt.setString(1, itemId.getItemId());

            rs = stmt.executeQuery();
            while (rs.next()) {
                final String barcode = rs.getString("plbarcode");
                final String plhomesubcellid = rs.getString("plhomesubcellid");
                final ValidESLBarcode validESLBarcode;

                try {
                    validESLBarcode = new ValidESLBarcode(barcode);
                } catch (InvalidBarcodeException e) {
                    // A barcode that fails validation ends the whole lookup with a runtime
                    // exception; the finally block still closes the statement and frees the
                    // connection.
                    throw new PricerRuntimeException("Illegal barcode found in db, message: " + e.getMessage(), e);
                }

                // A label linked to the item at two link orders appears in two result rows; each
                // row rebuilds the same MultiLink and put replaces the earlier one, so each
                // barcode appears once. The model comes from the first entity returned, and an
                // empty collection would make next() throw.
                final Collection<LinkEntity> linkEntities = linkPropertyService.getLinksForLabel(validESLBarcode);
                final MultiLink link = new MultiLink(validESLBarcode, new ConfigId(linkEntities.iterator().next().getModelId()));
                links.put(barcode, link);
                linkEntities.forEach((LinkEntity linkEntity) -> {
                    // Stored property names become ItemPropertyId keys; Collectors.toMap throws on
                    // a null value or on two names that resolve to the same id, so such data ends
                    // the call with an exception.
                    Map<ItemPropertyId, String> linkPropertyMap = linkEntity.getLinkProperties().entrySet().stream()
                            .collect(Collectors.toMap(e -> itemPropertyService.getProperty(e.getKey()).getId(), Map.Entry::getValue));

                    LinkProperties linkProperties = new LinkProperties(linkPropertyMap);
                    link.add(linkEntity.getLinkOrder(), new ValidItemId(linkEntity.getItemId()), linkProperties);
                    // Set once per entity with the same home subcell id from the query row, so the
                    // last call leaves the same subcell as the first.
                    link.setSubcell(getSubcell(subcellService, plhomesubcellid, validESLBarcode));
                });
            }
        } catch (SQLException e) {
            log.warn("L65558 : Exception in PLDBManager when fetching multi link, link reported as non-existant, item " + itemId + " : " + e.getMessage(), e);
        } finally {
            // Closes the statement and then the result set; freeConnection runs even when creating
            // the connection failed.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                log.error("E52215 : Error closing statements in getMultiLink", ex);
            }

            dbFactory.freeConnection(conn);
        }
        return links.values();
    }

    /**
     * Update the last know good subcell of this PL.
     *
     * @param con The connection.
     * @param subcell The subcell to use.
     * @param barcode The barcode
     */
    public void updatePLSubcell(IConnection con, Subcell subcell, ValidESLBarcode barcode) {
        // Sets only the home subcell of the row found by plId, on the caller's connection.
        // Failures are logged and not thrown, and an update that matches no row is not reported
        // either, so the caller gets no signal in both cases.
        String plHomeSubcellUpdateSql = "UPDATE pricerlabel SET plhomesubcellid = ? where plId = ?";
        IPreparedStatement subcellUpdateStmt = null;
        try {
            subcellUpdateStmt = dbFactory.createPreparedStatement(plHomeSubcellUpdateSql, con);
            subcellUpdateStmt.setString(1, subcell.getSubcellId());
            subcellUpdateStmt.setLong(2, barcode.getPLId());
            subcellUpdateStmt.executeUpdate();

        } catch (SQLException e) {
            log.error("E43692 : Exception in PLDBManager updatePLSubcell " + e.getMessage());
        } finally {
            try {
                if (subcellUpdateStmt != null) {
                    subcellUpdateStmt.close();
                }
            } catch (SQLException ex) {
                log.error("E43693 : Error closing statements in updatePLSubcell", ex);
            }
        }
    }

    /**
     *
     * Create new link in db
     *
     *
     * @param con Connection to be used.
     * @param newLink New Link to be created
     * @param properties Any properties to be set.
     * @throws SQLException If any error occurs in sql
     */
    public void createLink(Connection con, Link newLink, List<PropertyValue> properties) throws SQLException {
        // Add new link
        String linkInsertSql = "INSERT INTO ECLINK (LINPLIDREF,ECMODEL_ID,LINITEMIDREF,LINK_ORDER,VISIBLE) VALUES(?,?,?,?,?)";
        // Uses plain JDBC with RETURN_GENERATED_KEYS because the new eclink row id is needed as
        // ECLINK_ID for the property rows inserted right after.
        try ( PreparedStatement linkInsertStmt = con.prepareStatement(linkInsertSql, Statement.RETURN_GENERATED_KEYS)) {
            linkInsertStmt.setLong(1, newLink.getBarcode().getPLId());
            linkInsertStmt.setInt(2, newLink.getModelId().getId());
            // The link stores the item's master id, so variants of one master item resolve to the
            // same link row.
            linkInsertStmt.setString(3, newLink.getValidItemId().getMasterId());
            linkInsertStmt.setInt(4, newLink.getLinkOrder());
            linkInsertStmt.setBoolean(5, newLink.isVisible());

            linkInsertStmt.executeUpdate();

            final ResultSet tableKeys = linkInsertStmt.getGeneratedKeys();
            // A single-row insert yields a single generated key, which becomes the foreign key for
            // every property row below.
            tableKeys.next();
            long linkId = tableKeys.getLong(1);

            if (properties != null) {
                // Only properties defined with LINK as source are stored; null values and
                // undefined names are skipped without a log, and clearParameters resets the
                // statement after each row.
                try (PreparedStatement propStmt = con.prepareStatement("INSERT INTO eclink_properties (ECLINK_ID, PROPERTY_NAME, VALUE) VALUES (?,?,?)")) {
                    for (final PropertyValue propertyValue : properties) {
                        if (propertyValue.getValue() != null) {
                            final SystemDefinedItemProperty itemProperty = itemPropertyService.getProperty(propertyValue.getId().getName()).getSystemDefinition();

                            if (itemProperty != null && itemProperty.getSourceType() == ItemPropertyId.ItemPropertySourceType.LINK) {
                                propStmt.setLong(1, linkId);
                                propStmt.setString(2, propertyValue.getId().getName());
                                propStmt.setString(3, propertyValue.getValue());

                                propStmt.executeUpdate();
                                propStmt.clearParameters();
                            }
                        }
                    }
                }

            }

            // Reached only after the inserts succeed, so one created link bumps today's
            // LINKS_COUNT by one; the counter is written later by a background job and only when
            // the statistic switch is on.
            updateLinkCounter();
        }
    }

    /**
     *
     * Update model on all exisiting links for a PL
     *
     *
     * @param con Connection to use
     * @param modelId The modelId to update
     * @param plid The plid to update
     */
    public void updateModelOnAllLinks(IConnection con, ConfigId modelId, long plid) {
        // Moves every link of one label to the new model in a single update, keeping all rows on
        // the same model as getMultiLink expects. Errors are logged and not thrown, so the caller
        // cannot tell a failed update from a successful one.
        String updateModelSql = "UPDATE ECLINK SET ECMODEL_ID = ? WHERE LINPLIDREF = ?".toUpperCase();
        IPreparedStatement updateModelSqlStmt = null;
        try {
            updateModelSqlStmt = dbFactory.createPreparedStatement(updateModelSql, con);
            updateModelSqlStmt.setInt(1, modelId.getId());
            updateModelSqlStmt.setLong(2, plid);
            updateModelSqlStmt.executeUpdate();

        } catch (SQLException e) {
            log.error("E90144 : Exception in PLDBManager posterUpdateModelOnAllLinks " + e.getMessage(), e);
        } finally {
            try {
                if (updateModelSqlStmt != null) {
                    updateModelSqlStmt.close();
                }
            } catch (SQLException e) {
                log.error("E90145 : Exception in closing posterUpdateModelOnAllLinks Statement  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Remove a link from db. If no link exist nothing is removed.
     *
     * @param barcode The barcode to remove all links for
     * @param qe QueryExecutor to use.
     * @param subcellService
     * @return Result of the removal.
     * @throws SQLException Any sql error.
     */
    public ResultCode removeLink(ValidESLBarcode barcode, QueryExecutor qe, SubcellServiceInternal subcellService) throws SQLException {
        // Loads the current links first on the executor's connection, both to answer ERROR_NO_LINK
        // early and to know how many items to count as unlinked.
        final MultiLink moldLink = getMultiLink(qe.getConnection(), barcode, subcellService);

        if (moldLink == null) {
            return ResultCode.ERROR_NO_LINK;
        } else {
            // If any linked item id equals -1 the call returns ERROR_INVALID_USE_OF_IR_KEY and
            // deletes nothing; removeIRKeyLink deletes such rows without this check.
            if (moldLink.getLinkOrder().values().contains(new ValidItemId("-1"))) {
                return ResultCode.ERROR_INVALID_USE_OF_IR_KEY;
            }
        }

        // Deletes every link row of the label in one statement, whatever its link order.
        final String sql = "DELETE FROM ECLINK WHERE LINPLIDREF = " + barcode.getPLId();

        final int recordsDeleted = qe.executeUpdate(sql);

        // The unlink counter uses the number of items in the loaded MultiLink, not the deleted row
        // count; for example, a label linked at orders 1 and 2 adds 2 to today's UNLINKS_COUNT.
        if (recordsDeleted > 0) {
            // The statistic switch is checked here because updateUnlinkCounter queues its job
            // without checking it.
            if (systemParameter.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH)) {
                updateUnlinkCounter(moldLink.getLinkOrder().values().size());
            }
            return ResultCode.SUCCESS;
        } else {
            return ResultCode.ERROR_NO_LINK;
        }
    }

    /**
     * Remove a link from db. If no link exist nothing is removed.
     *
     * @param con Connection to use.
     * @param link The link to remove
     * @param subcellService
     * @return Result of the removal.
     * @throws SQLException Any sql error.
     */
    public ResultCode removeLink(Connection con, Link link, SubcellServiceInternal subcellService) throws SQLException {
        // Removes only the row at the link's own order, leaving the label's other links in place.
        return removeLink(con, link.getBarcode(), link.getLinkOrder(), subcellService);
    }

    /**
     * Remove a link from db. If no link exist nothing is removed.
     *
     * @param con Connection to use.
     * @param barcode The barcode to remove link for.
     * @param linkOrder The link order.
     * @param subcellService
     * @return Result of the removal.
     * @throws SQLException Any sql error.
     */
    public ResultCode removeLink(Connection con, ValidESLBarcode barcode, int linkOrder, SubcellServiceInternal subcellService) throws SQLException {
        // Loads the current links first so a label with no links answers ERROR_NO_LINK before any
        // delete runs.
        MultiLink oldLink = getMultiLink(con, barcode, subcellService);

        if (oldLink == null) {
            return ResultCode.ERROR_NO_LINK;
        } else {
            // Only the first value returned by the order map's iterator is compared with the -1
            // item id here, while the executor overload above checks all values.
            if (oldLink.getLinkOrder().values().iterator().next().getMasterId().equals("-1")) {
                return ResultCode.ERROR_INVALID_USE_OF_IR_KEY;
            }
        }

        // The item currently at the requested order, or null when that order has no link; it only
        // decides whether the unlink counter is bumped.
        ValidItemId currentLinkItem = oldLink.getLinkOrder().get(linkOrder);

        // Built on the caller's connection and closed in the finally block only when con is null,
        // as in getMultiLink.
        final QueryExecutor qe = new QueryExecutor(con);
        try {
            // For example, plId 42 and link order 2 delete the row with LINPLIDREF 42 and
            // LINK_ORDER 2 and keep the label's other orders.
            final String sql = "DELETE FROM ECLINK WHERE LINPLIDREF = " + barcode.getPLId() + " AND LINK_ORDER = " + linkOrder;

            final int recordsDeleted = qe.executeUpdate(sql);
            if (recordsDeleted > 0) {
                if (systemParameter.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH) && currentLinkItem != null) {
                    // Counts the rows actually deleted, which is 1 when a single row exists at
                    // that order.
                    updateUnlinkCounter(recordsDeleted);
                }
                return ResultCode.SUCCESS;
            } else {
                return ResultCode.ERROR_NO_LINK;
            }
        } finally {
            if (con == null) {
                qe.close();
            }
        }
    }

    public static PLDBManager getSingletonX() {
        return (PLDBManager) PricerApplicationContextHolder.getBean("PLDBManager");
    }

    /**
     *
     * Check if a barcode has a pl in db
     *
     *
     * @param con Connection to be used.
     * @param barcode Barcode to check
     * @return true if pl exist in db else false
     */
    public boolean plExists(IConnection con, ValidESLBarcode barcode) {
        // A connection is required: the executor is built on its underlying connection and only
        // the result set and statement are closed afterwards, leaving the connection to the
        // caller. An SQL error is logged and answered with false, the same as a missing label.
        if (con == null) {
            throw new IllegalArgumentException("Only for use with connection!");
        }
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT PLID FROM PRICERLABEL  WHERE PLID =");
        buf.append(barcode.getPLId());
        QueryExecutor qe = null;
        try {
            qe = new QueryExecutor(con.getConnection());

            ResultSet rs = qe.executeQuery(buf.toString());
            return rs.next();
        } catch (SQLException e) {
            log.error("E42144 : Error occured in PLDBManager", e);
            return false;
        } finally {
            if (qe != null) {
                qe.closeResultSetAndStatement();
            }
        }
    }

    /**
     * Get nof links that uses a specific model.
     *
     * @param modelId The model
     * @return Nof links for that model
     */
    public int getNofLinksWithModel(ConfigId modelId) {
        // Counts eclink rows that use the model; a no-data result and an SQL error both give 0.
        try {
            try ( QueryExecutor qe = new QueryExecutor()) {
                return qe.executeIntQuery("SELECT COUNT(*) FROM ECLINK WHERE ECMODEL_ID = " + modelId);
            }
        } catch (NoDataFoundFoundException e) {
            return 0;
        } catch (SQLException e) {
            log.error("E70211 : Error occured in PLDBManager", e);
            return 0;
        }
    }

    /**
     * Get all links in db.
     *
     * @return The links.
     */
    public  Collection<MultiLink> getAllLinks() {
        // The inner join with ITEM leaves out links whose item id has no ITEM row. Rows are folded
        // into one MultiLink per barcode, and SQL errors are logged and return the links gathered
        // so far.
        final String getalllinksSql = "SELECT PL.PLBARCODE BARCODE, L.ECMODEL_ID MODEL, L.LINITEMIDREF ITEMID, L.LINK_ORDER LINK_ORDER, L.ID LINK_ID FROM PRICERLABEL PL, ECLINK L, ITEM I WHERE L.LINITEMIDREF=I.ITEMID AND PL.PLID = L.LINPLIDREF ";
        Map<ValidESLBarcode, MultiLink> allLinks = new HashMap<>();
        IConnection con = null;
        IStatement stmt = null;
        ResultSet rs = null;
        try {
            con = dbFactory.createConnection();
            stmt = dbFactory.createStatement(con);

            rs = stmt.executeQuery(getalllinksSql);
            while (rs.next()) {
                try {
                    final ValidESLBarcode barcode = new ValidESLBarcode(rs.getString("BARCODE"));
                    final String itemid = rs.getString("ITEMID");
                    final int modelId = rs.getInt("MODEL");
                    final Integer linkOrder = rs.getInt("LINK_ORDER");
                    final Integer linkId = rs.getInt("LINK_ID");

                    Map<Integer, ValidItemId> linkOrderMap = new HashMap<>();
                    Map<Integer, LinkProperties> linkPropertyMap = new HashMap<>();

                    // The MultiLink is rebuilt for each row: the previous instance's maps are
                    // copied, this row's order is added and the new instance replaces the old one.
                    // For a label with orders 1 and 2 the map holds {1} after the first row and
                    // {1, 2} after the second; the model of the last row read wins.
                    if (allLinks.containsKey(barcode)) {
                        linkOrderMap.putAll(allLinks.get(barcode).getLinkOrder());
                        linkPropertyMap.putAll(allLinks.get(barcode).getLinkProperties());
                    }
                    linkOrderMap.put(linkOrder, new ValidItemId(itemid));
                    // A null connection makes getLinkProperties open and close its own executor,
                    // so each link row costs one extra query on a separate connection.
                    linkPropertyMap.put(linkOrder, getLinkProperties(null, linkId));

                    final MultiLink link = new MultiLink(barcode, new ConfigId(modelId), linkOrderMap, linkPropertyMap);
                    allLinks.put(barcode, link);
                } catch (InvalidBarcodeException e) {
                    // A row with an unparsable barcode is logged and skipped; column 1 is the
                    // BARCODE column, and the remaining links are still read.
                    log.error("E44037 : Error parsing barcode. Unable to validate: " + rs.getString(1), e);
                }
            }
        } catch (SQLException e) {
            log.error("E43698 : Error occured while retrieving links from PL database" + e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.error("E43699 : Exception occured in closing stmt statement" + e.getMessage(), e);
            }
            // The connection is freed after the statement and result set are closed, even when the
            // query failed.
            dbFactory.freeConnection(con);
        }
        return allLinks.values();
    }

    /**
     * Is PL linked to any item.
     *
     * @param con Connection to use
     * @param barcode Barcode to check
     * @return true if pl hs any link
     */
    public boolean isLinked(Connection con, ValidESLBarcode barcode) {
        // Answers true as soon as one eclink row exists for the plId and false on an SQL error.
        // Only the result set is closed here; the connection stays with the caller.
        String sql = "select linplidref from eclink where linplidref = " + barcode.getPLId();
        QueryExecutor qe = new QueryExecutor(con);
        ResultSet rs = null;
        try {
            rs = qe.executeQuery(sql);
            return rs.next();
        } catch (SQLException e) {
            log.error("E42169 : Cannot execute query for checking link for PL[" + barcode.getPLId() + "]", e);
            return false;
        }finally{
            if(rs!=null){
                try {
                    rs.close();
                } catch (SQLException ex) {
                    log.error("L67430 :  Unexpected sql exception, message: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Is ITEM linked to any PL by checking of existence of barcode for the itemId.
     *
     * @param itemId the item id.
     * @return true if item is linked to pls false otherwise.
     *
     */
    public  boolean isLinked(String itemId) {
        // Uses its own connection and answers true when any eclink row references the item id; an
        // SQL error is logged and answered with false.
        String sqlCheckLinkPlID = "select linplidref from eclink where linitemidref = ?".toUpperCase();
        IConnection connection = null;
        IPreparedStatement psCheckLink = null;
        ResultSet rsCheckLink = null;

        try {
            connection = dbFactory.createConnection();
            psCheckLink = dbFactory.createPreparedStatement(sqlCheckLinkPlID, connection);
            psCheckLink.setString(1, itemId);
            rsCheckLink = psCheckLink.executeQuery();

            if (!rsCheckLink.next()) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            log.error("E70234 : Cannot execute query for checking link for itemId[" + itemId + "]", e);
            return false;
        } finally {
            try {
                if (rsCheckLink != null) {
                    rsCheckLink.close();
                }
                if (psCheckLink != null) {
                    psCheckLink.close();
                }
            } catch (SQLException e) {
                log.error("E70235 : Error closing resultset in isLinked", e);
            }
            dbFactory.freeConnection(connection);
        }
    }

    /**
     * Get the links for a state label.
     *
     * @param state The state
     * @return Links matching ths state, may be empty not null.
     */
    public Collection<MultiLink> getLinksWithState(ESLState state) {
        // Folds rows into one MultiLink per barcode like getAllLinks, but filters on the label's
        // state and has no ITEM join, so links to items without an ITEM row are included. The
        // result is empty, never null, on SQL errors.
        String sqlPLWithState = "select L.plId, L.plbarcode, R.linitemidref, R.ECMODEL_ID, R.LINK_ORDER, R.id link_id from pricerlabel L, eclink R "
                + "where L.plstate = ? and L.plId = R.linplidref".toUpperCase();

        Map<String, MultiLink> result = new HashMap<>();

        IConnection con = null;
        IPreparedStatement ps = null;
        ResultSet rs = null;
        try {

            con = dbFactory.createConnection();

            ps = dbFactory.createPreparedStatement(sqlPLWithState, con);
            ps.setInt(1, state.getId());
            rs = ps.executeQuery();
            while (rs.next()) {
                final String barcode = rs.getString(2);
                final int linkid = rs.getInt("link_id");
                try {
                    Map<Integer, ValidItemId> linkOrder = new HashMap<>();
                    Map<Integer, LinkProperties> linkPropertyMap = new HashMap<>();

                    if (result.containsKey(barcode)) {
                        linkOrder.putAll(result.get(barcode).getLinkOrder());
                        linkPropertyMap.putAll(result.get(barcode).getLinkProperties());
                    }
                    // Column 5 is the link order, column 3 the item id and column 4 the model id;
                    // later rows for the same barcode extend the maps copied from the previous
                    // MultiLink.
                    linkOrder.put(rs.getInt(5), new ValidItemId(rs.getString(3)));
                    linkPropertyMap.put(rs.getInt(5), getLinkProperties(null, linkid));

                    final MultiLink link = new MultiLink(new ValidESLBarcode(barcode), new ConfigId(rs.getInt(4)), linkOrder, linkPropertyMap);
                    result.put(barcode, link);
                } catch (InvalidBarcodeException e1) {
                    // A row whose barcode fails validation is logged and skipped while the rest
                    // are still read.
                    log.error("E42171 : Invalid barcode in database, ignoring: " + barcode);
                }
            }
        } catch (NumberFormatException e) {
            log.error("E42172 : Exception ", e);
        } catch (SQLException e) {
            log.error("E42173 : Exception ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                log.error("E42174 : Exception ", e);
            }
            dbFactory.freeConnection(con);
        }
        return result.values();
    }

    /**
     * Get the barcode of a label in db.
     *
     * @param plID The db Id
     * @return The barcode, or null if no label for this id exist
     * @throws IllegalArgumentException If the database query fails
     */
    public ValidESLBarcode getBarcode(long plID) {
        // Returns the barcode for the plId, or null when no row exists or the stored text is
        // invalid. On an SQL error the return inside try is never reached, so the error is logged
        // and IllegalArgumentException is thrown after the finally block closes the executor.
        ValidESLBarcode result = null;
        QueryExecutor qe = null;
        try {
            final String sql = "SELECT PLBARCODE FROM PRICERLABEL WHERE PLID = " + plID;
            qe = new QueryExecutor();
            final ResultSet rs = qe.executeQuery(sql);
            // If several rows matched, the last valid one would be returned.
            while (rs.next()) {
                try {
                    result = new ValidESLBarcode(rs.getString(1));
                } catch (InvalidBarcodeException e) {
                    log.error("E44026 : Unable to add barcode to result, invalid barcode in db: " + e.getMessage(), e);
                }
            }
            return result;
        } catch (SQLException e) {
            log.error("E44027 : SQL Error during SVDM label get: " + e.getMessage(), e);
        } finally {
            if (qe != null) {
                qe.close();
            }
        }

        throw new IllegalArgumentException("Internal error, trying to get barcode for nonexisting label.");
    }

    /**
     * Remove a failed unlink label.
     *
     * @param qe The queryexecutor to use
     * @param barcode The label
     * @throws SQLException Any sql exception
     */
    public void removeFailedUnlink(QueryExecutor qe, ValidESLBarcode barcode) throws SQLException {
        // The caller must supply and manage the executor, so this delete runs inside the caller's
        // unit of work.
        if (qe == null) {
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");
        }

        // Deletes by the barcode text, which is quoted directly into the SQL string.
        qe.executeUpdate("DELETE FROM PRICERLABEL_UNLINKED WHERE PLBARCODE='" + barcode.getBarcode() + "'");
    }

    /**
     * Mark that the unlink of a label has failed.
     *
     * @param qe QueryExecutor to use.
     * @param barcode The barcode
     * @param accessCode The acess code value.
     * @throws SQLException Any sql error
     */
    public void addFailedUnlink(QueryExecutor qe, ValidESLBarcode barcode, Integer accessCode) throws SQLException {
        // The caller must supply and manage the executor, as for removeFailedUnlink.
        if (qe == null) {
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");
        }

        // ON DUPLICATE KEY UPDATE keeps one row per barcode: a repeated failure refreshes the time
        // and access code instead of failing on the key. A null accessCode is concatenated as the
        // text null, which SQL reads as NULL.
        qe.executeUpdate("INSERT INTO PRICERLABEL_UNLINKED (PLBARCODE, UNLINKTIME, ACCESS_CODE) VALUES('" + barcode.getBarcode() + "', NOW(), " + accessCode + ") "
                + "ON DUPLICATE KEY UPDATE UNLINKTIME=NOW(), ACCESS_CODE=" + accessCode);
    }

    /**
     * Removes (invalidate) the unlink failures from db.
     *
     */
    public void removeAllFailedUnlink() {
        // Clears the whole failed-unlink table on a connection of its own; errors are logged and
        // not thrown.
        IConnection conn = null;
        IStatement stmt = null;

        try {
            conn = dbFactory.createConnection();
            stmt = dbFactory.createStatement(conn);

            stmt.executeUpdate("DELETE FROM PRICERLABEL_UNLINKED");
        } catch (SQLException ex) {
            log.error("E52166 : Failed to remove unlink failure.", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    log.error("E52167 : Failed to close statement.", ex);
                }
            }
            if (conn != null) {
                dbFactory.freeConnection(conn);
            }
        }
    }

    /**
     * Export info.
     */
    @Data
    @SuppressWarnings("checkstyle:redundantmodifier")
    public static class LinkExport {

        /**
         * The constructor sets all final fields; the two property maps start empty and are filled
         * row by row while processAllEsls groups its result set.
         */
        private final ValidESLBarcode barcode;
        private final ValidItemId itemId;
        private final String subcell;
        private final String modelName;
        private final Integer linkOrder;
        private final boolean visible;
        private final Integer accessCode;
        /**
         * Names and values from eclink_properties for this link; repeated rows overwrite the same
         * key with the same value.
         */
        private Map<String, String> linkProperties = new HashMap<>();
        /**
         * Current (CURRENT=1) name/value properties of the label, collected the same way.
         */
        private Map<String, String> plProperties = new HashMap<>();

        @ConstructorProperties({"barcode", "itemId", "subcell", "modelName", "linkOrder", "visible", "accessCode"})
        @SuppressWarnings("checkstyle:redundantmodifier")
        public LinkExport(ValidESLBarcode barcode, ValidItemId itemId, String subcell, String modelName, Integer linkOrder, boolean visible, Integer accessCode) {
            this.barcode = barcode;
            this.itemId = itemId;
            this.subcell = subcell;
            this.modelName = modelName;
            this.linkOrder = linkOrder;
            this.visible = visible;
            this.accessCode = accessCode;
        }
    }

    /**
     * Process all links in the system.
     *
     * @param callback Callback to be called for each link.
     * @return no of processed links
     */
    public int processAllEsls(LinkCallback callback) {
        // Streams every link of labels whose type lacks the IR_KEY feature and whose model is in
        // the current configuration, groups the rows by link id into LinkExport objects and hands
        // each finished one to the callback with a running count that starts at 1. It returns the
        // number of links handed over.
        int total = 0;
        try {
            // Joins the ids of non-IR-key types into text; types 3 and 5 would give "3,5". If no
            // type qualifies the IN clause is empty, the query fails and the SQLException handler
            // returns 0.
            final String types = deviceCapabilityReader.getAllDeviceCapabilities().stream().map(DeviceCapabilities::getDriverType)
                    .filter(o -> !o.hasFeature(EslFeature.IR_KEY, null))
                    .map(o -> Integer.toString(o.getType()))
                    .collect(Collectors.joining(","));
            final ESLConfig eslConfig = eslConfigurationService.getFullConfig();
            final Collection<ESLModel> eslModels = eslConfig.getCiToESLModel().values();
            // Model ids come from the configuration, so links whose model is no longer configured
            // are left out of the export.
            final String eslModelIds = eslModels.stream().map(model -> Integer.toString(model.getId().getId()))
                    .collect(Collectors.joining(","));

            // Both LEFT JOINs multiply rows: a link with 2 link properties on a label with 3
            // current label properties yields 6 rows. Sorting by barcode and then link id keeps
            // every row of one link together, which the grouping below depends on.
            final String sql = "SELECT P.PLBARCODE, P.PLHOMESUBCELLID, L.LINITEMIDREF, L.ECMODEL_ID, L.LINK_ORDER, L.VISIBLE, P.ACCESS_CODE, L.ID, LP.PROPERTY_NAME, LP.VALUE, PP.PROPERTY_NAME, PP.VALUE "
                    + "FROM PRICERLABEL P LEFT JOIN PRICERLABEL_PROPERTIES PP ON PP.BARCODE=P.PLBARCODE AND PP.CURRENT=1, ECLINK L LEFT JOIN ECLINK_PROPERTIES LP ON LP.ECLINK_ID=L.ID "
                    + "WHERE L.ECMODEL_ID IN (" + eslModelIds
                    + ") AND P.PLID = L.LINPLIDREF AND P.PLTYPEIDREF IN (" + types + ") "
                    + "ORDER BY P.PLBARCODE, L.ID";

            // The raw connection and statement are closed by the try blocks when streaming ends or
            // fails.
            try (Connection con = DBConnectionManager.getSingleton().getConnection()) {
                try (Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                    // Stream the rows instead of loading the whole result
                    stmt.setFetchSize(Integer.MIN_VALUE);

                    LinkExport info = null;
                    // Starts at -1 so the first row always opens a new export.
                    long linkId = -1L;

                    // get the linked PLs
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        while (rs.next()) {
                            try {
                                final long currentLinkId = rs.getLong("L.ID");
                                // A new link id means the previous link has no more rows, because
                                // of the ORDER BY, so the finished export is handed to the
                                // callback before the next one starts.
                                if (linkId != currentLinkId) {
                                    if (info != null) {
                                        total++;
                                        callback.processLink(info, total);
                                    }

                                    final ConfigId ecmodelId = new ConfigId(rs.getInt("L.ECMODEL_ID"));

                                    // The model name is looked up in the same configuration that
                                    // supplied the IN list; a NULL ACCESS_CODE arrives as 0
                                    // because getInt maps NULL to 0.
                                    info = new LinkExport(
                                            new ValidESLBarcode(rs.getString("PLBARCODE")),
                                            new ValidItemId(rs.getString("LINITEMIDREF")),
                                            rs.getString("PLHOMESUBCELLID"),
                                            eslConfig.getCiToESLModel().get(ecmodelId).getName(),
                                            rs.getInt("L.LINK_ORDER"),
                                            rs.getBoolean("L.VISIBLE"),
                                            rs.getInt("P.ACCESS_CODE"));

                                    linkId = currentLinkId;
                                }

                                final String propertyName = rs.getString("LP.PROPERTY_NAME");
                                final String propertyValue = rs.getString("LP.VALUE");
                                if (propertyName != null) {
                                    // Rows repeat each link property once per label property, so
                                    // the same key is put several times with the same value and
                                    // the map keeps one entry.
                                    info.getLinkProperties().put(propertyName, propertyValue);
                                }

                                final String plPropertyName = rs.getString("PP.PROPERTY_NAME");
                                final String plPropertyValue = rs.getString("PP.VALUE");
                                if (plPropertyName != null) {
                                    info.getPlProperties().put(plPropertyName, plPropertyValue);
                                }
                            } catch (InvalidBarcodeException e1) {
                                // An invalid barcode stops the whole run with a runtime exception;
                                // links already handed to the callback stay processed.
                                throw new PricerRuntimeException("Illegal barcode found in db, message: " + e1.getMessage(), e1);
                            }
                        }
                    }
                    // The last export has no following row to trigger it, so it is handed over
                    // here after the loop.
                    if (info != null) {
                        total++;
                        callback.processLink(info, total);
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors are logged and the count of links already handed over is returned.
            log.error("L52197 : Problem processing all linked ESLs " + e.getMessage(), e);
        }
        return total;
    }

    /**
     *
     * To update the existing Links counter
     *
     *
     */
    private class UpdateLinkCount implements BackgroundJob {

        // Date to be Stored into Table
        private final String sysDate;

        /**
         * The date is taken when the job is created, not when it runs, so a link queued just
         * before midnight still counts for the day it happened.
         */
        public UpdateLinkCount() {
            this.sysDate = getDateForESLHistory();
        }

        @Override
        public String getSimpleSQL() {
            // One ESLHISTORY row per day: the first link of the day inserts counts (0,1,0,0) and
            // later links add one to LINKS_COUNT through ON DUPLICATE KEY UPDATE on the date key.
            return "INSERT INTO ESLHISTORY (DATE_ACTIVITY, PRICE_CHANGE_COUNT, LINKS_COUNT, UNLINKS_COUNT, PRICE_DISP_PROB_COUNT) VALUES('" + sysDate
                    + "',0,1,0,0) ON DUPLICATE KEY UPDATE LINKS_COUNT=LINKS_COUNT+1";
        }
    }

    /**
     * Increases the link counter if price change statistics are enabled.
     *
     *
     */
    protected  void updateLinkCounter() {
        // The job runs on the background dispatcher, so the caller does not wait for the history
        // write and does not see its errors.
        if (systemParameter.getBoolean(SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH)) {
            BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UpdateLinkCount());
        }
    }

    /**
     * Get date for EslHistory Table. Includes only date.
     *
     * @return String represetation of date to be stored into EslHistroy Table
     */
    private String getDateForESLHistory() {
        // Builds a new formatter on every call because SimpleDateFormat is not thread-safe; the
        // text holds only year, month and day in the JVM's default time zone, so all events of one
        // day share one history key.
        final String isoInputPattern = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(isoInputPattern);
        Date currentDate = new Date();
        return dateFormat.format(currentDate);
    }

    private void updateUnlinkCounter(int linksDeleted) {
        // Queues the job without checking the statistic switch; both removeLink callers check it
        // first.
        BackgroundJobDispatcherImpl.getSingleton().addBackgroundJob(new UpdateUnlinkCount(linksDeleted));
    }

    /**
     *
     * Updating the existing Unlinks counter
     *
     *
     */
    private class UpdateUnlinkCount implements BackgroundJob {

        /**
         * Number of link rows to add to today's UNLINKS_COUNT.
         */
        private final int linksDeleted;

        // Date to be Stored into Table
        private final String sysDate;

        /**
         * Like UpdateLinkCount, the date is fixed when the job is created.
         */
        public UpdateUnlinkCount(int linksDeleted) {
            this.linksDeleted = linksDeleted;
            this.sysDate = getDateForESLHistory();
        }

        @Override
        public String getSimpleSQL() {
            // Adds linksDeleted instead of one; for example, removing 3 links inserts (0,0,3,0)
            // for a new day or adds 3 to an existing UNLINKS_COUNT.
            return "INSERT INTO ESLHISTORY (DATE_ACTIVITY, PRICE_CHANGE_COUNT, LINKS_COUNT, UNLINKS_COUNT, PRICE_DISP_PROB_COUNT) VALUES('  " + sysDate
                    + "',0,0," + linksDeleted + ",0) ON DUPLICATE KEY UPDATE UNLINKS_COUNT=UNLINKS_COUNT+" + linksDeleted;

        }
    }

    /**
     * To update of the existing or new row into the ESLHISTORY Table.
     *
     *
     */
    public void updatePriceDisplayCount() {
        IConnection connection = null;
        IStatement statement = null;
        ResultSet eslHistorySet = null;
        try {
            // The number of labels in the ROAMING subset becomes today's PRICE_DISP_PROB_COUNT; it
            // overwrites rather than adds, so the last call of the day decides the stored value.
            final int badDisplayPLs = new ESLSubsetServiceImpl(new ESLSubsetServiceDBManagerImpl()).getNof(ESLSubset.ROAMING);
            connection = dbFactory.createConnection();
            statement = dbFactory.createStatement(connection);
            final String sysDate = getDateForESLHistory();

            // to check the today's date is existing or not
            eslHistorySet = statement.executeQuery("SELECT * FROM ESLHISTORY WHERE DATE_ACTIVITY LIKE '%" + sysDate + "%'");
            if (!eslHistorySet.next()) {
                // The positional insert relies on the column order date, price changes, links,
                // unlinks and display problems, the same order populateEslHistory reads.
                statement.execute("INSERT INTO ESLHISTORY VALUES('" + sysDate + "',0,0,0," + badDisplayPLs + ")");
            } else {
                statement.execute("UPDATE ESLHISTORY SET PRICE_DISP_PROB_COUNT=" + badDisplayPLs + " WHERE DATE_ACTIVITY LIKE '%" + sysDate + "%'");
            }
        } catch (SQLException e) {
            // Errors are logged without the stack trace and not thrown, so a failed count leaves
            // the previous value in place.
            log.error("E42186 : Exception in PLDBManager in updatePriceDisplayCount " + e.getMessage());
        } finally {
            try {
                if (eslHistorySet != null) {
                    eslHistorySet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                log.error("E42187 : Error occured while closing PS for PL database" + e.getMessage());
            }
            dbFactory.freeConnection(connection);
        }
    }

    /**
     * Get rocord for history for last nof months
     *
     * @param noOfMonth For last nof months.
     * @return List<EslHistory>
     */
    public List<EslHistory> getEslHistoryForNofMonths(int noOfMonth) {
        final List<EslHistory> result = new ArrayList<>();
        // Negated to step back in time; for example, 3 sets the start to the same day three
        // calendar months ago, and rows from that day up to but not including now are returned
        // oldest first.
        final int numberOfMonths = 0 - noOfMonth;
        GregorianCalendar fromDate = new GregorianCalendar();
        fromDate.add(GregorianCalendar.MONTH, numberOfMonths);
        Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sql = "SELECT * FROM ESLHISTORY "
                + "WHERE  DATE_ACTIVITY < NOW() "
                + "AND DATE_ACTIVITY >= '" + dateFormat.format(fromDate.getTime())
                + "' ORDER BY DATE_ACTIVITY ASC";

        try ( QueryExecutor qExcutor = new QueryExecutor()) {
            final ResultSet rs = qExcutor.executeQuery(sql);
            while (rs.next()) {
                final EslHistory eh = populateEslHistory(rs);
                // Rows that fail to convert come back as null and are left out, so the list may be
                // shorter than the row count.
                if (eh != null) {
                    result.add(eh);
                }
            }
        } catch (SQLException e) {
            log.error("E36974 : Failed to fetch List of EslHistory: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Reads the five columns by position, in the same order updatePriceDisplayCount inserts them.
     */
    private EslHistory populateEslHistory(ResultSet rs) {
        try {
            final java.sql.Date date = rs.getDate(1);
            final int eslPriceChanges = rs.getInt(2);
            final int eslLinked = rs.getInt(3);
            final int eslUnlinked = rs.getInt(4);
            final int eslInRoaming = rs.getInt(5);

            return new EslHistory(date, eslPriceChanges, eslLinked, eslUnlinked, eslInRoaming);

        } catch (SQLException e) {
            log.error("E36983 : Failed to populate EslHistory from ResultSet: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Get Eslstatustory for nofDays
     *
     * @param noOfDay for last nof days.
     * @return List<EslStatusHistory>
     */
    public List<EslStatusHistory> getEslStatusHistoryForNofDays(int noOfDay) {
        // The query counts distinct barcodes per day and state over the inclusive range from
        // noOfDay days ago to today; the rows are then reordered in memory below.
        final List<EslStatusHistory> data = new ArrayList<>();
        final List<EslStatusHistory> result = new ArrayList<>();
        // For example, noOfDay 7 moves the start date seven days before today.
        final int daysBack = 0 - noOfDay;
        Calendar calendar = Calendar.getInstance();
        Date endDate = calendar.getTime();
        calendar.add(Calendar.DATE, daysBack);
        Date startDate = calendar.getTime();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sql = "SELECT DATE, STATE, COUNT(DISTINCT(PLBARCODE)) AS CNT FROM ESL_STATUS_HISTORY "
                + "WHERE DATE BETWEEN '" + dateFormat.format(startDate) + "' "
                + "AND '" + dateFormat.format(endDate) + "' GROUP BY DATE,STATE";

        try ( QueryExecutor qExcutor = new QueryExecutor()) {
            final ResultSet rs = qExcutor.executeQuery(sql);
            while (rs.next()) {
                EslStatusHistory eh = populateEslStatusHistory(rs);
                if (eh != null) {
                    data.add(eh);
                }
            }
        } catch (SQLException e) {
            log.error("E36982 : Failed to fetch List of EslHistory: " + e.getMessage(), e);
        }

        // Only states 0, 1, 2 and 6 reach the result, and in that order within each day; rows of
        // any other state are dropped.
        final int[] states = {0, 1, 2, 6};
        Calendar cal = Calendar.getInstance();
        // Walks from today backwards one day per pass for noOfDay passes, so the output is newest
        // day first; with noOfDay 2 it emits today and yesterday, while the query also covered the
        // day before yesterday.
        for (int i = 0; i < noOfDay; i++) {
            String compDate = dateFormat.format(cal.getTime());
            for (int state : states) {
                for (EslStatusHistory esh : data) {
                    // Dates are compared as yyyy-MM-dd text so that time parts cannot make
                    // matching days differ.
                    if (dateFormat.format(esh.getDate()).equals(compDate)
                            && esh.getState() == state) {
                        result.add(esh);
                    }
                }
            }
            cal.add(Calendar.DATE, -1);
        }
        return result;
    }

    /**
     * Reads date, state and count by position, matching the SELECT order of the status query.
     */
    private EslStatusHistory populateEslStatusHistory(ResultSet rs) {
        try {
            java.sql.Date date = rs.getDate(1);
            final int state = rs.getInt(2);
            final int noOfEsls = rs.getInt(3);
            return new EslStatusHistory(date, state, noOfEsls);
        } catch (SQLException e) {
            log.error("E36975 : Failed to populate EslHistory from ResultSet: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Primary view is the view highest in the price priology.
     *
     * @param barcode The plID
     * @param commonServices Common Services
     * @return PL ESLView
     * @throws ESLFailStateException Internal error: Found more than one PRICE
     * view for PL
     */
    public ESLView getAllLoadedViews(ValidESLBarcode barcode, CommonServices commonServices) throws ESLFailStateException {
        // Returns the label's single loaded view, or null when there are no rows or none of the
        // stored views still exists in the configuration. SQL errors are logged and rethrown as
        // ESLFailStateException.
        String query = "SELECT ECLOADEDVIEWS.ECVIEW_ID FROM ECLOADEDVIEWS WHERE ECLOADEDVIEWS.PLID = " + barcode.getPLId();
        ESLView lastTransmittedPriceView = null;
        try ( QueryExecutor qe = new QueryExecutor()) {
            final ResultSet rs = qe.executeQuery(query);
            /*
			 * We assume that there is only one such VIEW, we need to add the possibility to have more
			 * than one here.
             */
            while (rs.next()) {
                // Once a view has been found, any further row throws, whether or not its view
                // exists; rows whose view is missing from the configuration are skipped only
                // before that point.
                if (lastTransmittedPriceView != null) {
                    throw new ESLFailStateException("Internal error: Found more than one PRICE view for ESL " + barcode);
                } else {
                    final ConfigId configId = new ConfigId(rs.getInt("ECVIEW_ID"));
                    if (!commonServices.getConfigService().viewExists(configId)) {
                        continue;
                    }
                    lastTransmittedPriceView = commonServices.getConfigService().getView(configId);
                }
            }
        } catch (SQLException e) {
            log.warn("L42231 : error in getting all loaded views for ESL = '" + barcode + "'. " + e.getMessage());
            throw new ESLFailStateException("error in getting all loaded views for ESL = '" + barcode + "'. " + e.getMessage());
        }
        return lastTransmittedPriceView;
    }

    /**
     * Update trxlist, changes trxlist in db to the one the label sends.
     *
     * @param responseList The new list
     * @param plID The label id.
     * @param qe QueryExecutor to use.
     */
    public void updateTrxResponseList(String responseList, long plID, QueryExecutor qe) {
        final String sqlTrxList = "UPDATE PRICERLABEL SET LASTTRXRESPONSELIST = ? WHERE PLID = ?";
        // With an executor the update runs on its connection, which stays open for the caller;
        // without one the method opens and frees a connection of its own. Errors are logged in
        // both paths and never thrown.
        if (qe != null) {
            try (PreparedStatement trxStmt = qe.getConnection().prepareStatement(sqlTrxList)) {
                trxStmt.setString(1, responseList);
                trxStmt.setLong(2, plID);
                trxStmt.executeUpdate();
            } catch (SQLException e) {
                log.error("E43632 : Exception in PLDBManager updateTrxResponseList " + e.getMessage(), e);
            }
            // Returning here keeps the update from running a second time through the
            // own-connection path.
            return;
        }

        IConnection con = null;
        IPreparedStatement trxStmt = null;
        try {
            con = dbFactory.createConnection();
            trxStmt = dbFactory.createPreparedStatement(sqlTrxList, con);
            trxStmt.setString(1, responseList);
            trxStmt.setLong(2, plID);
            trxStmt.executeUpdate();
        } catch (SQLException e) {
            log.error("E43632 : Exception in PLDBManager updateTrxResponseList " + e.getMessage(), e);
        } finally {
            try {
                if (trxStmt != null) {
                    trxStmt.close();
                }
            } catch (SQLException e) {
                log.error("E43632 : Exception in PLDBManager updateTrxResponseList " + e.getMessage(), e);
            }
            dbFactory.freeConnection(con);
        }
    }

    /**
     * Get the current known good home subcell for this PL.
     *
     * @param barcode The barcode
     * @return The id of subcell
     */
    public  String getHomeSubcell(ValidESLBarcode barcode) {

        // A null barcode answers null without touching the database.
        if (barcode == null) {
            return (null);
        }

        /*
        sql statement to get the home subcell from pricerlabel table
         */
        String plHomeSubcell = "Select plhomesubcellid From"
                + " pricerlabel ".toUpperCase()
                + " where plbarcode = ? ".toUpperCase();

        String homeSubcell = null;

        IConnection con = null;
        IPreparedStatement plHomeSubcellStmt = null;
        ResultSet rs = null;

        try {
            con = dbFactory.createConnection();

            plHomeSubcellStmt = dbFactory.createPreparedStatement(plHomeSubcell, con);
            plHomeSubcellStmt.setString(1, barcode.getBarcode());

            rs = plHomeSubcellStmt.executeQuery();

            // The result of next() is not checked: for an unknown barcode getString has no current
            // row and throws SQLException, which is logged at info level, so the method returns
            // null.
            rs.next();

            homeSubcell = rs.getString(1);

        } catch (SQLException e) {
            log.info("I42251 : Unable to find Home subcell for plBarcode :" + barcode);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (plHomeSubcellStmt != null) {
                    plHomeSubcellStmt.close();
                }
            } catch (SQLException e) {
                log.error("E42252 : Exception in closing PreparedStatement " + e.getMessage());
                log.debug("D42253 : Tracing the error occurred  in closing PreparedStatement ", e);
            }
            dbFactory.freeConnection(con);
        }
        return homeSubcell;
    }

    /**
     * Get all information about a specific pl.
     *
     * @param plBarcode The pl
     * @return A map with information
     */
    public HashMap<String, Object> getplInformation(String plBarcode) {

        /*
        sql query to get pricerlabel information
        required parametrs "PLBATTERYSTATUS,PLSTATE,PLHOMESUBCELLID,PLLOCATION,FRAMETRANSMITTED,ESLWORKTIME,PRELOADED,TIMEENTEREDINROAMING"
         */
        String plInfo = "Select pricerlabel.PLBATTERYSTATUS,pricerlabel.PLSTATE,pricerlabel.PLHOMESUBCELLID,"
                + "(SELECT plprop.value FROM pricerlabel_properties plprop WHERE plprop.barcode=pricerlabel.plbarcode AND plprop.current=1 AND plprop.PROPERTY_NAME='PLLOCATION')"
                + ", esltransmissioninfo.FRAMETRANSMITTED,esltransmissioninfo.ESLWORKTIME,pricerlabel.PRELOADED,"
                + "(SELECT TIMEENTEREDINROAMING FROM PLROAMINFO WHERE PLBARCODE = pricerlabel.plbarcode) AS TIMEENTEREDINROAMING,"
                + "LASTOKUPDATE,1,FIRSTLINKTIME,LASTLINKTIME,(SELECT ROAMLEVEL FROM PLROAMINFO WHERE PLBARCODE = pricerlabel.plbarcode) AS ROAMLEVEL,"
                + "(SELECT ROAMSWEEP FROM PLROAMINFO WHERE PLBARCODE = pricerlabel.plbarcode) AS ROAMSWEEP,LASTUPDATETIME "
                + "From pricerlabel,esltransmissioninfo where pricerlabel.plbarcode = ?"
                + " and pricerlabel.plbarcode = esltransmissioninfo.plbarcode".toUpperCase();

        // to store the plBarcode and its information
        HashMap<String, Object> plInformation = new HashMap<>();

        // Returns null when the barcode has no row in both pricerlabel and esltransmissioninfo
        // (the WHERE makes it an inner join), an empty map when an SQL error occurs, and otherwise
        // a map keyed by the fixed names below.
        IConnection con = null;
        IPreparedStatement plHomeSubcellStmt = null;
        ResultSet rs = null;

        try {
            con = dbFactory.createConnection();

            // insert plbarcode to get
            plHomeSubcellStmt = dbFactory.createPreparedStatement(plInfo, con);
            plHomeSubcellStmt.setString(1, plBarcode);

            rs = plHomeSubcellStmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            plInformation.put("PLBATTERYSTATUS", rs.getString(1));
            // The state stays as text; the text "6" also sets ESLFAILEDFLAG to "1" and any other
            // state sets "0".
            plInformation.put("ESLSTATE", rs.getString(2));
            plInformation.put("SUBCELL", rs.getString(3));
            if (rs.getString(2).equals("6")) {
                plInformation.put("ESLFAILEDFLAG", "1");
            } else {
                plInformation.put("ESLFAILEDFLAG", "0");
            }
            plInformation.put("PLLOCATION", rs.getString(4));
            plInformation.put("FRAMETRANSMITTED", rs.getInt(5));
            plInformation.put("ESLWORKTIME", rs.getLong(6));
            final String preload;
            String dbPreload = rs.getString(7);
            // PRELOADED text is read case-insensitively: true gives "Yes", false gives "No", and
            // null or anything else gives "N/A".
            if (dbPreload != null && dbPreload.equalsIgnoreCase("True")) {
                preload = "Yes";
            } else if (dbPreload != null && dbPreload.equalsIgnoreCase("False")) {
                preload = "No";
            } else {
                preload = "N/A";
            }
            plInformation.put("PRELOAD", preload);
            plInformation.put("TIMEENTEREDINROAMING", rs.getTimestamp(8));
            plInformation.put("LASTOKUPDATE", rs.getTimestamp(9));

            // PRICESTATUS is "0" only for ESLState.OK; the state text must be numeric for the
            // parse below to succeed.
            String viewState = "0";

            ESLState state = ESLState.getState(Integer.parseInt(rs.getString(2)));
            if (state != ESLState.OK) {
                // Any state other than OK marks the price status as not ok
                viewState = "1";
            }

            plInformation.put("PRICESTATUS", viewState);
            // Column 10 is the constant 1 in the SELECT and is not read; columns 11 and 12 hold
            // the first and last link times.
            plInformation.put("FIRSTLINKTIME", rs.getTimestamp(11));
            plInformation.put("LASTLINKTIME", rs.getTimestamp(12));

            // ROAMLEVEL, ROAMSWEEP, LASTUPDATETIME
            plInformation.put("ROAMLEVEL", rs.getString(13));
            plInformation.put("ROAMSWEEP", rs.getString(14));
            plInformation.put("LASTUPDATETIME", rs.getTimestamp(15));

        } catch (SQLException e) {
            log.error("E42254 : Unable to find plInformation  for plBarcode :" + plBarcode, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (plHomeSubcellStmt != null) {
                    plHomeSubcellStmt.close();
                }

            } catch (SQLException e1) {
                log.error("E42255 : Exception in closing PreparedStatement " + e1.getMessage(), e1);
            }
            dbFactory.freeConnection(con);
        }
        return plInformation;
    }

    /**
     * Get all labels in state 1 or 6 that are not linked.
     *
     * @return A map from barcode to home subcell
     */
    public Map<String, String> getLabelsForUnlink() {
        // Selects labels in state 1 or 6 that have no eclink row and maps each barcode to its home
        // subcell; on an SQL error the entries read so far are returned.
        String sqlPLWithState
                = ("select plbarcode, plhomesubcellid "
                + "from pricerlabel where (plstate=1 or plstate=6) and plId not in "
                + "(select linplidref from eclink)").toUpperCase();

        HashMap<String, String> hashMap = new HashMap<>();

        IConnection con = null;
        IPreparedStatement ps = null;
        ResultSet rs = null;

        try {

            String plBarcode;
            String subcell;

            con = dbFactory.createConnection();

            ps = dbFactory.createPreparedStatement(sqlPLWithState, con);
            rs = ps.executeQuery();
            while (rs.next()) {
                plBarcode = rs.getString(1);
                subcell = rs.getString(2);
                hashMap.put(plBarcode, subcell);
            }
        } catch (SQLException e) {
            log.error("E42257 : Exception ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e1) {
                log.error("E42259 : Error closing resultset ", e1);
            }
            dbFactory.freeConnection(con);
        }

        return hashMap;
    }

    /**
     * Update link properties
     *
     * @param barcode Label to modify properties for.
     * @param properties All properties, only link properties will be used.
     */
    public void updateLinkProperties(ValidESLBarcode barcode, List<PropertyValue> properties) {
        // Only properties that filterLinkProperties keeps are passed on, and an empty result skips
        // the service call entirely, so label properties in the list cause no link update.
        Map<String, String> linkProperties = itemPropertyService.filterLinkProperties(properties);
        if (!linkProperties.isEmpty()) {
            linkPropertyService.updateLinkProperties(barcode, linkProperties);
        }
    }

    /**
     * Update link properties of a specific item.
     *
     * @param barcode Label to modify properties for.
     * @param itemId Linked item to modify properties.
     * @param eslProperties All properties, only link properties will be used.
     */
    public void updateLinkProperties(ValidESLBarcode barcode, ValidItemId itemId, List<PropertyValue> eslProperties) {
        // Same filtering as the overload above, but the update is limited to the link to one item.
        Map<String, String> linkProperties = itemPropertyService.filterLinkProperties(eslProperties);

        if (!linkProperties.isEmpty()) {
            linkPropertyService.updateLinkProperties(barcode, itemId, linkProperties);
        }
    }

    /**
     * Get the db stored keycode for this system.
     *
     * @return The key code.
     */
    public int getSystemKeyCode() {
        // After the two-character prefix is dropped the rest is parsed as hexadecimal; for
        // example, "0x1A" gives 26. Because the result is a signed int, a value above 0x7FFFFFFF
        // makes parseInt throw NumberFormatException.
        String code = systemParameter.getString(SystemParameters.STORE_KEY_CODE);
        //0x12345678 to 12345678
        code = code.substring(2);
        return Integer.parseInt(code, 16);
    }

    /**
     * Get ESL properties for this label.
     *
     * @param barcode The label
     * @return The properties or empty if the label is not found.
     */
    public ESLProperties getPLProperties(ValidESLBarcode barcode) {
        // Returns an empty property set when no label entity exists for the barcode, so callers
        // cannot tell an unknown label from one without data.
        ESLProperties prp = new ESLProperties();

        final PricerLabelEntity pl = pricerLabelDao.findByBarcode(barcode);

        if (pl == null) {
            return prp;
        }

        // Each entity column is added under the id of its system property name, turned into text.
        prp.addESLProperty(itemPropertyService.getProperty("PLID").getId(), pl.getPlid().toString());
        prp.addESLProperty(itemPropertyService.getProperty("PLSTATE").getId(), String.valueOf(pl.getPlState().getId()));
        prp.addESLProperty(itemPropertyService.getProperty("PLTYPEIDREF").getId(), Integer.toString(pl.getPlType()));
        prp.addESLProperty(itemPropertyService.getProperty("PLHOMESUBCELLID").getId(), pl.getHomeSubcellId());
        prp.addESLProperty(itemPropertyService.getProperty("PLLASTOVLDATA").getId(), pl.getLastOverlayData());
        prp.addESLProperty(itemPropertyService.getProperty("PLBARCODE").getId(), pl.getBarcode().getBarcode());
        prp.addESLProperty(itemPropertyService.getProperty("PLBATTERYSTATUS").getId(), String.valueOf(pl.getBatteryState().getId()));
        prp.addESLProperty(itemPropertyService.getProperty("PRELOADED").getId(), pl.getPreloaded().toString());
        prp.addESLProperty(itemPropertyService.getProperty("LASTTRXRESPONSELIST").getId(), pl.getLastTrxList());
        // ObjectUtils.toString turns a null access code into the empty string rather than the text
        // null.
        prp.addESLProperty(itemPropertyService.getProperty("ACCESS_CODE").getId(), ObjectUtils.toString(pl.getAccessCode(), ""));
        prp.addESLProperty(itemPropertyService.getProperty("ACCESS_CODE_RELEASED").getId(), Boolean.toString(pl.isAccessCodeReleased()));
        prp.addESLProperty(itemPropertyService.getProperty("KEYCODESTATUS").getId(), Byte.toString(pl.getKeycodeStatus()));

        // PL_LOCATION is added with a null value before the stored name/value properties, which
        // are added after it.
        prp.addESLProperty(itemPropertyService.getProperty(SystemDefinedItemProperty.PL_LOCATION).getId(), null);

        try {
            // getProperty can return null for a stored name that has no definition, and getId then
            // throws NullPointerException; the catch ends the loop at that entry, so later
            // properties of the label are not added.
            for (HashMap.Entry<String, String> entry : pl.getCurrentEslProperties().entrySet()) {
                prp.addESLProperty(itemPropertyService.getProperty(entry.getKey()).getId(), entry.getValue());
            }

        } catch (NullPointerException e) {
            log.error("E42277 : probably the key from pricerlabel_properties is not exist as item property " + barcode, e);
        }
        return prp;
    }

    /**
     * Update the keycode to use for this system.
     *
     * @param value
     */
    public void updateESLKeyCode(String value) {
        // Adds the "0x" prefix that getSystemKeyCode strips, so value must be the hexadecimal
        // digits alone.
        systemParameter.update(SystemParameters.STORE_KEY_CODE, "0x" + value);
    }

    /**
     *
     * To get all the records from ECLINK Table
     *
     *
     *
     * @return RemoteIRKey
     */
    public ArrayList<RemoteIRKey> getAllLinkedIRKeyList() {
        // Lists labels whose type has the IR_KEY feature and that have an eclink row; a label with
        // several link rows appears once per row. SQL errors are logged and the entries read so
        // far are returned.
        ArrayList<RemoteIRKey> linkedIRKeyList = new ArrayList<>();
        IConnection connection = null;
        ResultSet resultSet = null;
        IPreparedStatement selectStmt = null;

        try {
            connection = dbFactory.createConnection();
            String sqlString = "SELECT PLBARCODE, PLSTATE FROM PRICERLABEL, ECLINK WHERE PRICERLABEL.PLID = ECLINK.LINPLIDREF AND PRICERLABEL.PLTYPEIDREF IN (";

            final String types = deviceCapabilityReader.getAllDeviceCapabilities().stream().map(DeviceCapabilities::getDriverType)
                    .filter(o -> o.hasFeature(EslFeature.IR_KEY, null))
                    .map(o -> Integer.toString(o.getType()))
                    .collect(Collectors.joining(","));
            // An empty type list leaves the IN clause empty, the query fails and an empty list
            // comes back after the error is logged.
            sqlString += types + ")".toUpperCase();

            selectStmt = dbFactory.createPreparedStatement(sqlString, connection);
            resultSet = selectStmt.executeQuery();

            while (resultSet.next()) {
                RemoteIRKey remoteIRKey = new RemoteIRKey();
                String plBarcode = resultSet.getString(1);
                String irKeyState = resultSet.getString(2);
                remoteIRKey.setIrKeyBarcode(plBarcode);

                // State text "0" is reported as "OK" and every other value as "NOT OK".
                if (irKeyState.equals("0")) {
                    remoteIRKey.setIrKeyState("OK");
                } else {
                    remoteIRKey.setIrKeyState("NOT OK");
                }
                //adding to the list of Link IRKey

                linkedIRKeyList.add(remoteIRKey);

            }
        } catch (SQLException e) {
            log.error("E42279 : Error occured in PLDBManager in getAllLinkedIRKeyList " + e.getMessage());
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (selectStmt != null) {
                    selectStmt.close();
                }
            } catch (SQLException eSQL) {
                log.error("E42280 : Error occured in PLDBManager closing prepared statement" + eSQL.getMessage());
            }
            dbFactory.freeConnection(connection);
        }

        return linkedIRKeyList;
    }

    /**
     * Simple linkinfo.
     */
    @Data
    @SuppressWarnings("checkstyle:redundantmodifier")
    public static class LinkInfo {

        /**
         * Plain value holder filled one per link row by getAllLinkPLs.
         */
        private final ValidESLBarcode barcode;
        private final ValidItemId itemId;
        private final Integer linkOrder;

        @ConstructorProperties({"barcode", "itemId", "linkOrder"})
        @SuppressWarnings("checkstyle:redundantmodifier")
        public LinkInfo(ValidESLBarcode barcode, ValidItemId itemId, Integer linkOrder) {
            this.barcode = barcode;
            this.itemId = itemId;
            this.linkOrder = linkOrder;
        }
    }

    /**
     * Get link information for all linked pls in between the specified offset and noOfRecordsToFetch.
     *
     *
     * @return List of linked PLs
     */
    public List<LinkInfo> getAllLinkPLs(int startOffset, int noOfRecordsToFetch) {
        // Pages over pricerlabel rows, not over links: the LIMIT offset,count subquery picks the
        // window of label rows of any type before the join. A page can therefore give fewer
        // entries than noOfRecordsToFetch when labels have no links or have IR-key types, or more
        // when labels have several links; offset 100 with count 50 covers label rows 101 to 150.
        List<LinkInfo> result = new ArrayList<>();
        final String types = deviceCapabilityReader.getAllDeviceCapabilities().stream().map(DeviceCapabilities::getDriverType)
                .filter(o -> !o.hasFeature(EslFeature.IR_KEY, null))
                .map(o -> Integer.toString(o.getType()))
                .collect(Collectors.joining(","));
        try ( QueryExecutor qe = new QueryExecutor()) {
            final String sql = "SELECT P.PLBARCODE, L.LINITEMIDREF, L.LINK_ORDER FROM (SELECT * FROM PRICERLABEL LIMIT " + startOffset + "," + noOfRecordsToFetch + ") AS P, ECLINK L "
                    + "WHERE P.PLID = L.LINPLIDREF AND P.PLTYPEIDREF in (" + types + ") "
                    + "ORDER BY P.PLBARCODE, L.ID";

            // get the linked PLs
            final ResultSet rs = qe.executeQuery(sql);
            while (rs.next()) {
                try {
                    final LinkInfo info = new LinkInfo(
                            new ValidESLBarcode(rs.getString("PLBARCODE")),
                            new ValidItemId(rs.getString("LINITEMIDREF")),
                            rs.getInt("L.LINK_ORDER"));
                    // A label with several links contributes one LinkInfo per link, ordered by
                    // barcode and then link id.
                    result.add(info);
                } catch (InvalidBarcodeException ibc) {
                    // Labels with an invalid barcode are skipped
                }
            }
        } catch (SQLException e) {
            log.error("E43864 : Problem getting all linked ESLs " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Get access code for a failed link label.
     *
     * @param barcode The label.
     * @return Code or null of label is not fail link.
     */
    public Integer getPricerLabelUnlinkedAccessCode(ValidESLBarcode barcode) {
        // Only the first literal is upper-cased, so the barcode keeps its own case. The method
        // returns null when there is no row or when an error occurs, and 0 for a row whose
        // ACCESS_CODE is NULL, since getInt maps NULL to 0.
        final String sql = "Select access_code from pricerlabel_unlinked where plbarcode = '".toUpperCase() + barcode.getBarcode() + "'";

        try ( QueryExecutor qe = new QueryExecutor()) {
            final ResultSet rs = qe.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt("ACCESS_CODE");
            }
        } catch (SQLException ex) {
            log.warn("L67314 : Exception in PLDBManager when fetching access_code, barcode " + barcode + " message: " + ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Get all labels that previously failed to unlink.
     *
     * @return The label collection
     */
    public Collection<ValidESLBarcode> getAllUnlinkedFailedLabels() {
        // Invalid barcodes are logged and skipped; on an SQL error the labels collected so far are
        // returned after the finally block has freed the connection.
        final String sqlQuery = "Select plbarcode from pricerlabel_unlinked".toUpperCase();
        Collection<ValidESLBarcode> labels = new ArrayList<>();
        IConnection connection = null;
        IPreparedStatement preparedStatement = null;
        ResultSet resultSet = null;

        try {
            connection = dbFactory.createConnection();
            preparedStatement = dbFactory.createPreparedStatement(sqlQuery, connection);
            resultSet = preparedStatement.executeQuery();

            if (resultSet == null) {
                return labels;
            }

            while (resultSet.next()) {
                try {
                    labels.add(new ValidESLBarcode(resultSet.getString("PLBARCODE")));
                } catch (InvalidBarcodeException ex) {
                    log.error("E44050 : Unable to parse barcode, ignoring: " + resultSet.getString("PLBARCODE"), ex);
                }
            }
        } catch (SQLException exception) {
            log.error("E43963 : Failed to fetch unlinked labels", exception);
            return labels;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (SQLException exception2) {
                log.error("E43964 : Failed to fetch unlinked labels", exception2);
            }
            dbFactory.freeConnection(connection);
        }
        return labels;
    }

    /**
     * Add loadedviews. Will remove all old views.
     *
     * @param barcode label
     * @param viewList Viewlist
     */
    public void updateLoadedViewsToConfiguration(ValidESLBarcode barcode, ViewList viewList) {
        // A null view list changes nothing. Otherwise rows for views no longer in the list are
        // deleted and the primary view is inserted if it was not loaded before; other views in the
        // list are never inserted here. For example, loaded views {10, 20} with list {20, 30} and
        // primary 30 delete 10 and insert 30.
        if (viewList == null) {
            return;
        }

        String sql = "SELECT ECVIEW_ID FROM ECLOADEDVIEWS WHERE PLID=" + barcode.getPLId() + ";";
        // These placeholders let the error log show which statements had been built when the
        // failure happened.
        String delQuery = "not set yet";
        String insertSql = "not set yet";
        Connection con = null;
        Statement stmt = null;
        Statement stmt2 = null;
        ResultSet resultSet = null;
        try {
            con = DBConnectionManager.getSingleton().getConnection();
            stmt = con.createStatement();
            resultSet = stmt.executeQuery(sql);
            Set<Integer> ecloadedViews = new HashSet<>();
            while (resultSet.next()) {
                ecloadedViews.add(resultSet.getInt("ECVIEW_ID"));
            }
            final String viewIds = viewList.getAllViews().stream()
                    .map(view -> String.valueOf(view.getId().getId()))
                    .collect(Collectors.joining(","));
            // An empty view list skips the delete, so every previously loaded view row is kept.
            if (!Strings.isNullOrEmpty(viewIds)) {
                stmt2 = con.createStatement();
                delQuery = "DELETE FROM ECLOADEDVIEWS WHERE PLID = " + barcode.getPLId() + " AND ECVIEW_ID NOT IN (" + viewIds + ");";
                stmt2.executeUpdate(delQuery);
            }

            final ESLView primaryView = viewList.getPrimaryView();
            // Checked against the set read before the delete, so the decision to insert reflects
            // what was loaded before this call.
            if (!ecloadedViews.contains(primaryView.getId().getId())) {
                insertSql = "INSERT INTO ECLOADEDVIEWS SET plID=" + String.valueOf(barcode.getPLId()) + ","
                        + "ECVIEW_ID='" + primaryView.getId().getId() + "';";
                stmt.executeUpdate(insertSql);
            }
        } catch (SQLException e) {
            log.error("E42204 : Error in inserting views in loadedviews table e.msg: {}: sql: {}, {}, {}",
                    e.getMessage(), sql, delQuery, insertSql, e);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (SQLException eX) {
                log.error("E42205 : Exception in PLDBManager closing resultset" + eX.getMessage());
            }
            // The connection came from DBConnectionManager, so it is handed back there instead of
            // to dbFactory.
            DBConnectionManager.getSingleton().freeConnection(con);
        }
    }

    /**
     * Clean esl state history
     *
     * @param iDays entries older than this number of days are removed
     *
     */
    public void cleanESLStatusHistoryState(int iDays) {

        // Delete entries older than iDays before today
        final String DELETE_ESLSTATUSHISTORY = "DELETE FROM ESL_STATUS_HISTORY WHERE (DATE < DATE_ADD(CURDATE(),INTERVAL ? DAY))";

        // iDays is negated into DATE_ADD; for example, 30 deletes rows dated before today minus 30
        // days, and rows from that boundary day itself are kept because the test is a strict
        // less-than.
        IConnection con = null;
        IPreparedStatement sqlStatment = null;
        try {
            con = dbFactory.createConnection();
            sqlStatment = dbFactory.createPreparedStatement(DELETE_ESLSTATUSHISTORY, con);
            sqlStatment.setInt(1, -1 * iDays);
            sqlStatment.executeUpdate();
        } catch (SQLException e1) {
            log.error("E43835 : Exception delete  ESL_STATUS_HISTORY " + e1.getMessage());
        } finally {
            try {
                if (sqlStatment != null) {
                    sqlStatment.close();
                }
            } catch (SQLException e) {
                log.error("E43836 : Exception in closing sqlStatment " + e.getMessage());
            }
            dbFactory.freeConnection(con);
        }
    }

    /**
     * Clean esl state history
     *
     * @param barcode The ESL database index for the item we are unlinking
     * @param qe QueryExecutor to use.
     * @throws SQLException Any sql error that occurs.
     */
    public void cleanESLStatusHistoryState(ValidESLBarcode barcode, QueryExecutor qe) throws SQLException {
        // Deletes every status history row of the one label, on the caller's executor and within
        // the caller's unit of work.
        if (qe == null) {
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");
        }

        qe.executeUpdate("DELETE FROM ESL_STATUS_HISTORY WHERE PLBARCODE = '" + barcode.getBarcode() + "';");
    }

    /**
     * Deletes a PL from connected tables.
     *
     * @param qe QueryExecutor to use.
     * @param barcode The barcode to delete
     * @throws SQLException Any sql exception that occurs.
     */
    public void removePL(QueryExecutor qe, ValidESLBarcode barcode) throws SQLException {
        // Deletes the roaming row, the label row and the label's status history in that order, all
        // on the caller's executor; eclink rows are removed by other methods such as removeLink or
        // removeGhostLinks.
        if (qe == null) {
            throw new IllegalStateException("QueryExecutor must be supplied and managed.");
        }

        // Clean up the labels
        qe.executeUpdate("DELETE FROM PLROAMINFO WHERE PLBARCODE='" + barcode.getBarcode() + "';");
        qe.executeUpdate("DELETE FROM PRICERLABEL WHERE PLBARCODE='" + barcode.getBarcode() + "';");
        cleanESLStatusHistoryState(barcode, qe);
    }

    /**
     *
     * To Remove the existing record <br> from ECLINK Table
     *
     *
     * @param qe QueryExecutor to use.
     * @param barcode
     *
     */
    public void removeIRKeyLink(QueryExecutor qe, ValidESLBarcode barcode) throws SQLException {
        // Deletes every link row of the label without the -1 item check and without touching the
        // unlink counter, unlike removeLink.
        qe.executeUpdate("DELETE FROM ECLINK WHERE LINPLIDREF = " + barcode.getPLId());
    }

    /**
     * Remove ghost links for this barcode,
     *
     * @param con Connection to use
     * @param barcode Label to check
     * @param devCap
     * @return true if ghost link was found.
     * @throws SQLException Any sql error
     */
    public boolean removeGhostLinks(Connection con, ValidESLBarcode barcode, DeviceCapabilityReaderInternal devCap) throws SQLException {
        // A ghost is data in related tables for a plId that has no pricerlabel row. When the label
        // row exists nothing is deleted and false is returned; otherwise every table is cleaned
        // and the result tells whether any rows were removed.
        String sqlExist = "SELECT COUNT(*) FROM PRICERLABEL WHERE plId = " + barcode.getPLId();

        QueryExecutor qe = new QueryExecutor(con);
        boolean exists = qe.executeIntQuery(sqlExist) > 0;

        if (exists) {
            return false;
        }

        // The driver type derived from the barcode decides which register and show-view tables can
        // hold rows for this label.
        EslDriverType driverType = devCap.getDriverType(barcode);

        String delQuery = "DELETE FROM EClink WHERE LINPLIDREF = " + barcode.getPLId();
        // The |= operator does not short-circuit, so every later delete still runs and the flag
        // stays true once any of them removed rows.
        boolean removedLinks = executeDelGhostLinks(delQuery, barcode, "link", qe);

        if (driverType.hasFeature(EslFeature.D1, null)) {
            delQuery = "DELETE FROM d1plregister WHERE REGPLIDREF = " + barcode.getPLId();
            removedLinks |= executeDelGhostLinks(delQuery, barcode, "d1plregister", qe);
        }

        if (driverType.hasFeature(EslFeature.DM, null)) {
            delQuery = "DELETE FROM dmplregister WHERE REGPLIDREF = " + barcode.getPLId();
            removedLinks |= executeDelGhostLinks(delQuery, barcode, "dmplregister", qe);
        }

        delQuery = "DELETE FROM ecloadedviews WHERE PLID = " + barcode.getPLId();
        removedLinks |= executeDelGhostLinks(delQuery, barcode, "loadedviews", qe);

        delQuery = "DELETE FROM plroaminfo WHERE PLBARCODE = '" + barcode.getBarcode() + "'";
        removedLinks |= executeDelGhostLinks(delQuery, barcode, "plroaminfo", qe);

        if (driverType.hasFeature(EslFeature.DM, null)) {
            delQuery = "DELETE FROM dm_showview WHERE PLID = " + barcode.getPLId();
            removedLinks |= executeDelGhostLinks(delQuery, barcode, "dm_showview", qe);
        }

        return removedLinks;
    }

    /**
     * Runs one delete and logs a warning naming the table whenever it removed at least one row.
     */
    private boolean executeDelGhostLinks(String delQuery, ValidESLBarcode barcode, String tableName, QueryExecutor qe) throws SQLException {
        boolean removedLinks = false;
        int deletedRows = qe.executeUpdate(delQuery);

        if (deletedRows > 0) {
            log.warn("W44108 : Ghost label found in " + tableName + " table and removed for barcode: " + barcode);
            removedLinks = true;
        }
        return removedLinks;
    }

    /**
     * Check if a model is in use (by a PL).
     *
     * @param modelId The model
     * @return True if PL exist with t link using this model
     */
    public boolean isModelInUse(ConfigId modelId) {
        // An SQL error answers true, so a failed check never lets a caller treat the model as
        // unused.
        try ( QueryExecutor qe = new QueryExecutor()) {
            return qe.executeIntQuery("SELECT COUNT(ECMODEL_ID) FROM ECLINK WHERE ECMODEL_ID = " + modelId.getId()) > 0;
        } catch (SQLException ex) {
            log.error("L65223 : SQL error while checking db for ESLMODEL in use, ie has linked ESLs, model: " + modelId);
        }

        return true;
    }

    /**
     * Check if a pltype is in use by a PL
     *
     * @param typeId pltype
     * @return True if a link is connected to this type.
     */
    public boolean isPlTypedLinked(int typeId) {
        // Counts pricerlabel rows of the type whether or not they have links; an SQL error answers
        // true, as in isModelInUse.
        try ( QueryExecutor qe = new QueryExecutor()) {
            final String sql = "SELECT COUNT(*) FROM `pricerlabel` WHERE `PLTYPEIDREF` = " + typeId;
            return qe.executeIntQuery(sql) > 0;
        } catch (SQLException ex) {
            log.error("L65225 : SQL error while checking db for PLTYPE in use, ie has linked ESLs, typeid: " + typeId);
        }

        return true;
    }

    /**
     * Are there any pls that uses fake timed update?
     *
     * @return True if yes, also on database errors
     */
    public boolean timedUpdateBustersExists() {
        // The first query answers true if any label has one of the listed types; an SQL error also
        // answers true.
        try ( QueryExecutor qe = new QueryExecutor()) {
            final String sql = "SELECT COUNT(*) FROM `pricerlabel` WHERE "
                    + "PLTYPEIDREF=1275 OR PLTYPEIDREF=1276 OR PLTYPEIDREF=1277 OR PLTYPEIDREF=1300 "
                    + "OR PLTYPEIDREF=1303 OR PLTYPEIDREF=1307 OR PLTYPEIDREF=1320";
            if (qe.executeIntQuery(sql) > 0) {
                return true;
            }
        } catch (SQLException ex) {
            log.error("L67382 : SQL error while checking for timedUpdateBustersExists, message: " + ex.getMessage(), ex);
            return true;
        }

        // These types only count for some production years, taken from the barcode
        try ( QueryExecutor qe = new QueryExecutor()) {
            // For these two types the fifth character of the barcode (index 4) is parsed as a
            // digit, and 0, 9 or 1 answers true; a barcode shorter than five characters or with a
            // non-digit there throws an exception that is not caught here.
            ResultSet rs = qe.executeQuery("SELECT * FROM `pricerlabel` WHERE PLTYPEIDREF=1302 OR PLTYPEIDREF=1309");
            while (rs.next()) {
                final String barcode = rs.getString("PLBARCODE");
                final int prodYear = Integer.parseInt(barcode.substring(4, 5));

                if (prodYear == 0 || prodYear == 9 || prodYear == 1) {
                    return true;
                }
            }
        } catch (SQLException ex) {
            log.error("L67383 : SQL error while checking for timedUpdateBustersExists, message: " + ex.getMessage(), ex);
            return true;
        }

        return false;
    }

    /**
     * Get a map where the linkorder maps to its link propreties.
     *
     * @param barcode PL
     * @return A map from link order to link properties.
     */
    public Map<Integer, LinkProperties> getLinkProperties(ValidESLBarcode barcode) {
        // Keys the result by link order; Collectors.toMap throws IllegalStateException if two
        // links of the label share an order.
        Collection<LinkEntity> linksForLabel = linkPropertyService.getLinksForLabel(barcode);
        return linksForLabel.stream().collect(Collectors.toMap(LinkEntity::getLinkOrder, this::getLinkProperties));
    }

    /**
     * Get all properties, add facings if missing.
     *
     * @param linkEntity The link to modify.
     * @return The link properties, facings always present.
     */
    private LinkProperties getLinkProperties(LinkEntity linkEntity) {
        // Names without an item property definition are dropped before mapping, and FACINGS is
        // added with a null value when absent, so callers can always look it up. Collectors.toMap
        // still throws on a null stored value.
        final Map<ItemPropertyId, String> linkProperties = linkEntity.getLinkProperties().entrySet().stream()
                .filter(entry -> itemPropertyService.getProperty(entry.getKey()) != null)
                .collect(Collectors.toMap(e -> itemPropertyService.getProperty(e.getKey()).getId(), Map.Entry::getValue));
        if (!linkProperties.containsKey(itemPropertyService.getProperty(SystemDefinedItemProperty.FACINGS).getId())) {
            linkProperties.put(itemPropertyService.getProperty(SystemDefinedItemProperty.FACINGS).getId(), null);
        }
        return new LinkProperties(linkProperties);
    }

    /**
     * Get link properties from db not facings - that is a special case.
     *
     * @param con Optional connection.
     * @param linkId The link id.
     * @return The link properties.
     */
    private  LinkProperties getLinkProperties(Connection con, int linkId) {
        // Reads every property row of one link and maps names through getProperty without a null
        // filter and without adding FACINGS. The executor is closed only when con is null, and an
        // SQL error is logged and returns the properties read so far.
        QueryExecutor qe = new QueryExecutor(con);
        HashMap<ItemPropertyId, String> itemPropertyMap = new HashMap<>();
        try {
            try ( ResultSet rs = qe.executeQuery("SELECT * FROM eclink_properties ep WHERE ep.eclink_id=" + linkId);) {
                while (rs.next()) {
                    final String propName = rs.getString("PROPERTY_NAME");
                    final String value = rs.getString("VALUE");
                    itemPropertyMap.put(itemPropertyService.getProperty(propName).getId(), value);
                }
            }
        } catch (SQLException e) {
            log.error("L44513 : SQL exception when getting link properties.", e);
        }finally{
            if(con == null){
                qe.close();
            }
        }
        return new LinkProperties(itemPropertyMap);
    }
}
