/*
 * Looks up the default subcell, which is the subcell id of the SUBCELL row flagged as back office.
 * getDefaultSubcellForHost takes a connection from the injected IDBFactory and runs the query. It
 * reads the first column of the first row only and returns it, or null when no row matches or the
 * query fails.
 */
package se.tortevio.infrastructure.basestation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IStatement;

@Service("BSDBManager")
public class BSDBManager {
	
	// Get Logger
	private static final Logger log = LogManager.getLogger(BSDBManager.class);
	
	protected static volatile BSDBManager theSingleton = null;
	private final SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMddhhmmss");
	
	private final IDBFactory dbFactory;
	
	/**
	 * Constructor of class BSDBManager.
	 */
	@Autowired
	BSDBManager(IDBFactory dbFactory) {
		this.dbFactory = dbFactory;
	}

	/*
	 * SELECT SUBCELLID FROM SUBCELL WHERE SUBISBACKOFFICE=1 - Queries
	 * the default subcell id.
	 */
	public String getDefaultSubcellForHost() {
		String szDefaultSubcell = null;
		IConnection oConnection = null;
		IStatement oStatement = null;
		ResultSet oResultSet = null;

		try {
			oConnection = dbFactory.createConnection();
			oStatement = dbFactory.createStatement(oConnection);

			// The whole statement is upper-cased before it runs, table and column names included.
			oResultSet = oStatement
					.executeQuery(" select subcellid from subcell where subisbackoffice = 1".toUpperCase());

			if (oResultSet.next()) {
				szDefaultSubcell = oResultSet.getString(1);
			}
		} catch (SQLException e) {
			return szDefaultSubcell;
		} finally {
			try {
				if (oResultSet != null) {
					oResultSet.close();
				}
				if (oStatement != null) {
					oStatement.close();
				}
			} catch (SQLException e) {
			}
			// This call sits outside the inner try, so the connection goes back to the factory
			// even when closing the result set or statement fails; the return in the catch also
			// passes through here.
			dbFactory.freeConnection(oConnection);
		}
		return szDefaultSubcell;
	}
}
