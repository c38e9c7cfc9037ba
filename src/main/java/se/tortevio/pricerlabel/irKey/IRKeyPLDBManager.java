/*
 * Database access for IR-Key labels, as a Spring service built on PLDBManager with the same
 * injected dependencies. insertPricerLabelInfo writes a pricerlabel row on a connection the caller
 * supplies. getIRKeyInfo opens its own connection and reads a label's row, joined with its
 * transmission info, into a map of display properties. The link counter update inherited from the
 * base is disabled.
 */
package se.tortevio.pricerlabel.irKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.jpa.repositories.PLRoamInfoRepository;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.pricerlabel.service.LinkPropertyService;
import se.tortevio.pricerlabel.service.PricerLabelDao;

@Service("IRKeyPLDBManager")
public class IRKeyPLDBManager extends PLDBManager {

	private static final Logger log = LogManager.getLogger(IRKeyPLDBManager.class);
	
	@Override
	protected void updateLinkCounter() {
		//Link counter not used by IR-Keys
	}
	
	@Autowired
	protected IRKeyPLDBManager(ItemPropertyServiceInternal itemPropertyService, DeviceCapabilityReaderInternal deviceCapabilityReader,
							   LinkPropertyService linkPropertyService, IDBFactory dbFactory, SystemParameterInternal systemParameter,
							   PricerLabelDao pricerLabelDao, PLRoamInfoRepository repoRoamInfo, ESLConfigurationService eslConfigurationService) {
		super(itemPropertyService, deviceCapabilityReader, linkPropertyService, dbFactory, systemParameter, pricerLabelDao, repoRoamInfo, eslConfigurationService);
	}

	/**
	 * Looks the bean up in the application context on each call instead of holding a static
	 * instance.
	 */
	public static IRKeyPLDBManager getSingleton() {
		return PricerApplicationContextHolder.getBean(IRKeyPLDBManager.class);
	}

	/**
	 * Insert PricerLabel Entry Details into DB.
	 */
	public void insertPricerLabelInfo(IConnection con, byte Plstate, Subcell scell, ValidESLBarcode barcode, int pltypeId) {
		IPreparedStatement plinsertStmt = null;
		// The caller owns the connection: only the statement is closed here, so committing and
		// freeing the connection stay with the caller. A SQLException is logged and rethrown as
		// IllegalStateException, while a failure to close is only logged.
		String plsql = "INSERT INTO pricerlabel (plId,plbarcode,plstate,plhomesubcellid,pltypeidref) VALUES(?,?,?,?,?)";
		try {
			plinsertStmt = dbFactory.createPreparedStatement(plsql, con);
			// Parameters are bound by index, not in order: 1 is the id, 2 the barcode, 3 the
			// state, 4 the home subcell and 5 the type.
			plinsertStmt.setLong(1, barcode.getPLId());
			plinsertStmt.setByte(3, Plstate);
			plinsertStmt.setString(4, scell.getSubcellId());
			plinsertStmt.setString(2, barcode.getBarcode());
			plinsertStmt.setInt(5, pltypeId);
			plinsertStmt.executeUpdate();
		} catch (SQLException exp) {
			log.error("D43568 : Exception occurred insertPricerLabelInfo method of pricerlabel.device.IRKeyPLDBManager {}", exp.getMessage());
			throw new IllegalStateException("Failed to insert pricerlabel row", exp);
		}finally {
			try {
				if (plinsertStmt != null) {
					plinsertStmt.close();
				}
			} catch (SQLException e) {
				log.error("E43936 : Failed to close jdbc resources.", e);
			}
		}

	}

	public HashMap<String, String> getIRKeyInfo(ValidESLBarcode accessBarcode) {

		HashMap<String, String> irKeymap = new HashMap<>();
		IConnection conn = null;
		ResultSet resultSet = null;
		IPreparedStatement selectStmt = null;
		try {
			conn = dbFactory.createConnection();
			// The inner join returns no row for a label without a matching ESLTRANSMISSIONINFO
			// row, and the map then stays empty. Only the first row of the result is read.
			String select = "SELECT A.PLBARCODE , PLID , PLSTATE , PLTYPEIDREF , PLHOMESUBCELLID , '' , "
					+ "FRAMETRANSMITTED "
					+ " FROM PRICERLABEL AS A , ESLTRANSMISSIONINFO AS B WHERE A.PLBARCODE = B.PLBARCODE " + " AND A.PLBARCODE= ?";

			selectStmt = dbFactory.createPreparedStatement(select, conn);
			selectStmt.setString(1, accessBarcode.getBarcode());
			resultSet = selectStmt.executeQuery();
			String airState;
			if (resultSet.next()) {
				irKeymap.put("ManageIRKey.property.PLID", resultSet.getString(2));
				airState = resultSet.getString(3);
				// Raw states 0, 1 and 2 become readable text. Any other value passes through
				// unchanged, which is why the ESLFAILED check below can still see the raw value 6.
				switch (airState) {
				case "0":
					airState = "OK";
					break;
				case "1":
					airState = "WAITING FOR UPDATE";
					break;
				case "2":
					airState = "ROAMING";
					break;
				}
				irKeymap.put("ManageIRKey.property.PLSTATE", airState);
				irKeymap.put("ManageIRKey.property.PLTYPEIDREF", resultSet.getString(4));
				irKeymap.put("ManageIRKey.property.HOMESUBCELL", resultSet.getString(5));
				irKeymap.put("ManageIRKey.property.PLLOCATION", resultSet.getString(6));
				// For example, raw state 6 yields ESLFAILED 1, while raw state 1 has already
				// become WAITING FOR UPDATE and yields 0.
				irKeymap.put("ManageIRKey.property.ESLFAILED", airState.equals("6") ? "1" : "0");
				irKeymap.put("ManageIRKey.property.FRAMETRANSMITTED", resultSet.getString(7));
			}

		} catch (SQLException e) {
			// A query failure is only logged, so callers get an empty or partly filled map rather
			// than an exception.
			log.error("E43937 : Failed to get IRKeyInfo.", e);
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}
				if (selectStmt != null) {
					selectStmt.close();
				}
			} catch (SQLException eSQL) {
				log.debug("D43410 : Exception occured while closing statement in getIRKeyInfo method of pricerlabel.device.IRKeyPLDBManager {}",
						eSQL.getMessage());
			}
			// The connection is freed even when closing the result set or statement fails, because
			// that failure is caught just above.
			dbFactory.freeConnection(conn);
		}
		return irKeymap;
	}

}
