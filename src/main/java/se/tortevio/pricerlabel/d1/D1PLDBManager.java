/*
 * Spring component that adds D1-specific register SQL to PLDBManager; getSingleton fetches the
 * managed bean from the application context for callers outside injection. Each label owns rows in
 * d1plregister, keyed by its PL id and a register id, that hold the last sent frame checksum and
 * the ESL checksum. insertPLRegisterAndInfo creates these rows with zero checksums,
 * updateRegisters writes new values, getAllRegisters and getBaseModeRegChkSum read them back, and
 * removeD1Data deletes them together with the label's loaded views. getPLsForAuditHeavy selects
 * the linked segment-display labels that the audit command works on. The three read methods log
 * SQL errors and return partial, empty or zero results instead of throwing.
 */
package se.tortevio.pricerlabel.d1;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.IStatement;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRegister;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;

@Component("D1PLDBManager")
public class D1PLDBManager extends PLDBManager {
	
	private static final Logger log = LogManager.getLogger(D1PLDBManager.class);
	
	@Autowired
	public D1PLDBManager(	ItemPropertyServiceInternal itemPropertyService
			, DeviceCapabilityReaderInternal deviceCapabilityReader
			, LinkPropertyService linkPropertyService
			, IDBFactory dbFactory
			, SystemParameterInternal systemParameter
			, PricerLabelDao pricerLabelDao
			, PLRoamInfoRepository repoRoamInfo
			, ESLConfigurationService eslConfigurationService) {
	    
	    super(itemPropertyService, deviceCapabilityReader, linkPropertyService, dbFactory, systemParameter, pricerLabelDao, repoRoamInfo, eslConfigurationService);
	}

	public static D1PLDBManager getSingleton() {
	    return PricerApplicationContextHolder.getBean(D1PLDBManager.class);
	}
	
	/**
	 * Inserts registers 0 to noofRegister-1 for the label, each with checksum 0, on the caller's
	 * connection; only the statement is closed here. For noofRegister 3, REGIDs 0, 1 and 2 are
	 * written, and for 0 nothing is inserted.
	 */
	public void insertPLRegisterAndInfo(Connection con,ValidESLBarcode barcode,int noofRegister) throws SQLException{
		PreparedStatement plRegInsertStmt = null ;
		try{
			QueryExecutor qe = new QueryExecutor(con);
			plRegInsertStmt = qe.getConnection().prepareStatement("INSERT INTO d1plregister (REGPLIDREF,PLBARCODE,REGID,CHECKSUM) VALUES(?,?,?,?)");
			for(int i = 0 ; i<noofRegister;i++){
				plRegInsertStmt.setLong(1,barcode.getPLId());
				plRegInsertStmt.setString(2,barcode.getBarcode());
				plRegInsertStmt.setByte(3,(byte)i);
				plRegInsertStmt.setShort(4,(short)0);
				plRegInsertStmt.executeUpdate();
			}
		} finally {
			if (plRegInsertStmt != null) {
				plRegInsertStmt.close();
			}
		}
	}
	

	/**
	 * Returns the label's registers as a list indexed by register id. add(index, element) needs
	 * the rows to arrive as REGID 0, 1, 2 and so on without gaps, which the ORDER BY supports. If
	 * there is a gap, for example REGIDs 0 and 2, the second add throws IndexOutOfBoundsException.
	 * On SQLException, the registers read so far are returned.
	 */
	List<PLRegister> getAllRegisters(ValidESLBarcode barcode) {
		String sql = "SELECT REGPLIDREF,PLBARCODE,REGID,CHECKSUM,ESLCHECKSUM FROM d1plregister WHERE REGPLIDREF="
				+ barcode.getPLId() + " ORDER BY REGID";
		ArrayList<PLRegister> allregisters = new ArrayList<>();
		ResultSet rs = null;
		try (QueryExecutor qe = new QueryExecutor()) {
			rs = qe.executeQuery(sql);
			while (rs.next()) {
				PLRegister plreg = new PLRegister((byte) rs.getInt("REGID"), rs.getString("CHECKSUM"),
						rs.getInt("ESLCHECKSUM"));
				// add to registers[] at REGID index
				allregisters.add(rs.getInt("REGID"), plreg);
			}
		} catch (SQLException e) {
			log.error("E42519 : Exception occured while getting registers from DB in D1", e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				log.error("E42520 : Exception occured in closing regselect statement" + e.getMessage(), e);
			}
		}
		return allregisters;
	}
	
	/**
	 * Runs both deletes as one batch on the caller's executor. Commit and closing stay with the
	 * caller, so a null executor is rejected and no executor is opened here.
	 */
	public void removeD1Data(QueryExecutor qe, ValidESLBarcode barcode) throws SQLException {
		if (qe == null) {
			throw new IllegalStateException("QueryExecutor must be supplied and managed.");
		}
		List<String> queries = new ArrayList<>();
		queries.add("DELETE FROM d1plregister WHERE REGPLIDREF=" + barcode.getPLId());
		queries.add("DELETE FROM ecloadedviews WHERE PLID=" + barcode.getPLId());
		qe.executeBatch(queries);
	}
	
	

	/**
	 * Writes the last sent checksum and the ESL checksum of each register reported as updated,
	 * then commits once after all rows. An SQLException is only logged and skips the commit; the
	 * statement and the executor are still closed.
	 */
	void updateRegisters(PricerLabel pricerLabel, PLRequestTypeDataD1ChecksumMap plRequestTypeDataD1ChecksumMap) {
		QueryExecutor qe = null;
		PreparedStatement plRegUpdateStmtAll = null;
		try {
			qe = new QueryExecutor(true);
			plRegUpdateStmtAll = qe.getConnection()
					.prepareStatement("UPDATE d1plregister SET CHECKSUM=?,ESLCHECKSUM=? WHERE REGID=? AND REGPLIDREF=?");
			for (PLRegister reg : plRequestTypeDataD1ChecksumMap.getUpdatedRegisters()) {
				plRegUpdateStmtAll.setString(1, reg.getLastSentFrameChksum());
				plRegUpdateStmtAll.setInt(2, reg.getEslChkSum());
				plRegUpdateStmtAll.setByte(3, reg.getRegisterId());
				plRegUpdateStmtAll.setLong(4, pricerLabel.getBarcode().getPLId());
				plRegUpdateStmtAll.executeUpdate();
			}
			qe.commit_transaction();
		} catch (SQLException e) {
			log.error("E42529 : SQLException in PLDBManager updatePLRegisters" + e.getMessage(), e);
		} finally {
			try {
				if (plRegUpdateStmtAll != null)
					plRegUpdateStmtAll.close();
				if (qe != null)
					qe.close();
			} catch (SQLException e) {
				log.error(
						"E42530 : Exception in closing updatePLRegisters Statement  " + e.getMessage(), e);
			}
		}
	}

	public List<ValidESLBarcode> getPLsForAuditHeavy() {
		// Comma-separated driver type codes whose display type is SEGMENT, spliced into the IN
		// clause. For types 3 and 7, this yields "3, 7".
		String types = deviceCapabilityReader.getAllDeviceCapabilities().stream()
				.filter(c -> c.getDriverType().getDisplayType() == EslDisplayType.SEGMENT)
				.map(c -> Integer.toString(c.getDriverType().getType())).collect(Collectors.joining(", "));
		// The join with ECLINK keeps only labels that have a link row, further limited to PLSTATE
		// 0.
		String plAuditSql = "SELECT PLBARCODE FROM PRICERLABEL, ECLINK WHERE ECLINK.LINPLIDREF = PRICERLABEL.PLID"
				+ " AND PLSTATE = 0 AND PRICERLABEL.PLTYPEIDREF IN ( " + types + " )";
		List<ValidESLBarcode> plIDs = new ArrayList<ValidESLBarcode>();
		IConnection con = null;
		ResultSet rs = null;
		IStatement stat = null;
		try {
			con = dbFactory.createConnection();
			stat = dbFactory.createStatement(con);
			rs = stat.executeQuery(plAuditSql);
			while (rs.next()) {
				try {
					// An invalid barcode skips only its own row, and the scan continues.
					plIDs.add(new ValidESLBarcode(rs.getString(1)));
				} catch (InvalidBarcodeException e) {
					log.error("E44036 : Internal error, read a barcode from the database that is not considered valid, barcode read: {}. Message: {}", rs.getString(1), e.getMessage(), e);
				}
			}

		} catch (SQLException e) {
			log.error("E43771 : Exception occured in getPLsForAudit Method {}" ,e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if(stat != null) {
					stat.close();
				}
			} catch (SQLException e) {
				log.error("E43770 : Exception in PLDBManager closing resultset {}" , e.getMessage());
			}
			// The connection goes back to the factory even when the query fails.
			dbFactory.freeConnection(con);
		}

		return plIDs;

	}

	/**
	 * Returns the ESL checksum of one register of a label. It returns 0 when the row is missing or
	 * the query fails, so callers cannot tell either case from a stored 0.
	 */
	int getBaseModeRegChkSum(long plId, byte baseModeReg) {
		String plRegSelectSql = "SELECT ESLCHECKSUM FROM D1PLREGISTER  WHERE REGPLIDREF = ? AND REGID = ?";
		IConnection con = null;
		ResultSet rs = null;
		IPreparedStatement preparedStatement = null;
		try {
			con = dbFactory.createConnection();
			preparedStatement = dbFactory.createPreparedStatement(plRegSelectSql, con);
			preparedStatement.setLong(1, plId);
			preparedStatement.setByte(2, baseModeReg);
			rs = preparedStatement.executeQuery();

			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			log.error("E43768 : Exception occured in getBaseModeRegChkSum Method {}" ,e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if(preparedStatement != null) {
					preparedStatement.close();
				}
			} catch (SQLException e) {
				log.error("E43769 : Exception in PLDBManager closing resultset {}" , e.getMessage());
			}
			dbFactory.freeConnection(con);
		}
		return 0;
	}
}
