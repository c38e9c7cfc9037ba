/*
 * Counts transceivers in the database: those allocated through the subcell mapping, mapped ones
 * whose status is not 1, and the total. Each counting method opens a connection from the injected
 * factory and runs one uppercased query. It then reads the result, closes the result set and the
 * statement, and hands the connection back to the factory in a finally block. SQL errors are
 * logged with a code and never rethrown, so callers always get an int back.
 */
package se.tortevio.status;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IStatement;

/**
 * Performs data lookup of elements in the database for status
 */
@SuppressWarnings("ALL")
@Component("StatusReportDetail")
public class StatusReportDetail {
	private static final Logger log = LogManager.getLogger(StatusReportDetail.class);
	private final IDBFactory dbFactory;
	private static final int TRX_APPLICATION = 1;

	@Autowired
	public StatusReportDetail(IDBFactory dbFactory) {
		this.dbFactory = dbFactory;
	}

	/**
	 * Synchronized on this instance, so this call cannot run at the same time as the other
	 * synchronized methods of the same bean.
	 */
	public synchronized IConnection openDatabase() throws SQLException {
		return dbFactory.createConnection();
	}

	/**
	 * Each counting method calls this from its finally block, so the connection goes back to the
	 * factory even when the query throws.
	 */
	public synchronized void closeDatabase(IConnection con) {
		dbFactory.freeConnection(con);
	}

	/*******************************************************************************************************************
	 * Get the number of allocated transceivers to the system
	 ******************************************************************************************************************/
	public int getAllocatedTrxCount() {
		String lcDbQuery;
		IConnection con = null;
		IStatement statement = null;
		ResultSet rs = null;
		// The count is taken by walking the rows. A transceiver mapped to two subcells gives two
		// joined rows with the same id and trxbsnameref, and distinct collapses them into one row,
		// so it adds 1.
		int trxsInSubCellTrxMapCount = 0;

		try {
			con = openDatabase();
			statement = dbFactory.createStatement(con);
			lcDbQuery = "select distinct id,trxbsnameref " +
					"from transceiver t, SubcellTrxMap s " +
					"Where t.Id=s.TrxId";
			// The whole query text is uppercased before it runs, so the identifiers reach the
			// database in upper case.
			rs = statement.executeQuery(lcDbQuery.toUpperCase());
			// The if and do-while add one per row; an empty result leaves the count at 0.
			if (rs.next()) {
				do {
					trxsInSubCellTrxMapCount++;
				} while (rs.next());
			}
		} catch (SQLException e) {
			// The caller gets whatever was counted before the exception, which may be 0.
			log.error("E38000 : SQLException Occured in getAllocatedTrxCount method " + e.getMessage(), e);
		} finally {
			// Resources are closed in reverse order of opening: first the result set, then the
			// statement, then the connection.
			try {
				if (rs != null) {
					rs.close();
				}

				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				log.error("E38025 : Failed to close jdbc resources.", e);
			}
			closeDatabase(con);
		}
		return trxsInSubCellTrxMapCount;
	}

	/*******************************************************************************************************************
	 * Function to get Trx which is in error state.
	 ******************************************************************************************************************/
	public synchronized int getErrorTrx() {
		String lcDbquery;
		IConnection oConnectionDB = null;
		IStatement oStatementDB = null;
		ResultSet oResultSetDB = null;
		int nErrorTRX = 0;

		try {
			oConnectionDB = openDatabase();
			oStatementDB = dbFactory.createStatement(oConnectionDB);
			// There is no distinct here, so a transceiver with status 2 that has three map rows
			// adds 3. count(trxHwId) also skips rows where trxHwId is null.
			lcDbquery = "Select count(trxHwId) " +
					"from Transceiver t, SubcellTrxMap trxmap " +
					"where t.trxStatus!=1 " +
					"and t.id=trxmap.trxid";
			oResultSetDB = oStatementDB.executeQuery(lcDbquery.toUpperCase());
			if (oResultSetDB.next()) {
				// An aggregate with no group by returns a single row, and column 1 holds the
				// count.
				nErrorTRX = oResultSetDB.getInt(1);
			}
		} catch (SQLException e) {
			// On failure 0 is returned, which is the same value as having no error transceivers.
			log.error("E38123 : SQLException Occured in getErrorTrx method " + e.getMessage(), e);
		} finally {
			try {
				if (oResultSetDB != null) {
					oResultSetDB.close();
				}

				if (oStatementDB != null) {
					oStatementDB.close();
				}
			} catch (SQLException e) {
				log.error("E38019 : Failed to close jdbc resources.", e);
			}
			closeDatabase(oConnectionDB);
		}
		return nErrorTRX;
	}

	/*******************************************************************************************************************
	 * Function to get the total number of Trx available in the system.
	 ******************************************************************************************************************/
	public synchronized int getTotalTrx() {
		String lcDbquery;
		IConnection oConnectionDB = null;
		IStatement oStatementDB = null;
		ResultSet oResultSetDB = null;
		int nTotalTRX = 0;

		try {
			oConnectionDB = openDatabase();
			oStatementDB = dbFactory.createStatement(oConnectionDB);
			// Every Transceiver row with a non-null trxHwId is counted, whether it is mapped or
			// not.
			lcDbquery = "Select count(trxHwId) from Transceiver";
			oResultSetDB = oStatementDB.executeQuery(lcDbquery.toUpperCase());

			if (oResultSetDB.next()) {
				nTotalTRX = oResultSetDB.getInt(1);
			}
		} catch (SQLException e) {
			// On failure this is logged and 0 is returned.
			log.error("E38128 : SQLException Occured in getTotalTrx method " + e.getMessage(), e);
		} finally {
			try {
				if (oResultSetDB != null) {
					oResultSetDB.close();
				}

				if (oStatementDB != null) {
					oStatementDB.close();
				}
			} catch (SQLException e) {
				log.error("E38020 : Failed to close jdbc resources.", e);
			}
			closeDatabase(oConnectionDB);
		}
		return nTotalTRX;
	}

}
