/*
 * Reads every row of the PRC_HISTORY table and returns each row as a map from a key to the
 * column's string value. The connection and statement come from the injected IDBFactory. The
 * finally block closes the result set and statement and hands the connection back to the factory
 * on every path, including the SQLException path.
 */
package se.tortevio.dbaccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PRCHistoryGenerator")
public class PRCHistoryGenerator {

	private static final Logger log = LogManager.getLogger(PRCHistoryGenerator.class);
	
	IDBFactory dbFactory;
	
	@Autowired
	public PRCHistoryGenerator(IDBFactory dbFactory) {
		super();
		this.dbFactory = dbFactory;
	}
	
	public List<Map<String,String>> getPRCHistory()	{
		
		// The literal is already upper case, so toUpperCase leaves the query as written.
		String MySQLPRCRecordFetchQuery = ("SELECT HISTORY_ID,AUTHOR,CREATION_DATE,CUSTOMER,REVISION,VERSION,BUILD_NUMBER,SUPPORTED_PRODUCTS,EXECUTION_DATE FROM PRC_HISTORY").toUpperCase();
		List<Map<String,String>> prcHistoryList = new ArrayList<Map<String,String>>();
		
		IConnection oConnectionDB = null;
		IStatement oStatementDB = null;
		ResultSet oResultSet = null;
		try {
			oConnectionDB = dbFactory.createConnection();
			oStatementDB = dbFactory.createStatement(oConnectionDB);
			oResultSet = oStatementDB.executeQuery(MySQLPRCRecordFetchQuery);
			// Each row gets its own map, and an empty table yields an empty list.
			while(oResultSet.next())
			{
				Map<String,String> prcRecordMap = new HashMap<String,String>();
				log.info("I30126 : Inside getPRCHistory, HISYORY_ID  "+oResultSet.getString("HISTORY_ID"));
				prcRecordMap.put("HISTORY_ID", oResultSet.getString("HISTORY_ID"));
				prcRecordMap.put("AUTHOR", oResultSet.getString("AUTHOR"));
				// The two dates are stored under PRC_CREATION_DATE and PRC_EXECUTION_DATE, while
				// every other key matches its column name; getString gives null for SQL NULL.
				prcRecordMap.put("PRC_CREATION_DATE", oResultSet.getString("CREATION_DATE"));
				prcRecordMap.put("CUSTOMER", oResultSet.getString("CUSTOMER"));
				prcRecordMap.put("REVISION", oResultSet.getString("REVISION"));
				prcRecordMap.put("VERSION", oResultSet.getString("VERSION"));
				prcRecordMap.put("BUILD_NUMBER", oResultSet.getString("BUILD_NUMBER"));
				prcRecordMap.put("SUPPORTED_PRODUCTS", oResultSet.getString("SUPPORTED_PRODUCTS"));
				prcRecordMap.put("PRC_EXECUTION_DATE", oResultSet.getString("EXECUTION_DATE"));
				log.info("I30127 : Inside getPRCHistory, EXECUTION DATE  "+oResultSet.getString("EXECUTION_DATE"));
				prcHistoryList.add(prcRecordMap);
			}
			log.info("I30128 : PRC Record " + prcHistoryList.toString());
		} 
		catch (SQLException sqlExp) {
			log.error("E30129 : SQLException Occured in getPRCHistory method  " + sqlExp.getMessage());
			log.debug("D30130 : SQLException Occured in getPRCHistory method  ", sqlExp);
			return prcHistoryList;
		} finally {
			try {
				if (oResultSet != null)
					oResultSet.close();
				if (oStatementDB != null)
					oStatementDB.close();
			} catch (SQLException sqEXP) {
				log.error("E30133 : SQLException Occured while closing resultset in getPRCHistory method " + sqEXP.getMessage());
				log.debug("D30134 : SQLException Occured while closing resultset in getPRCHistory method ", sqEXP);
			}
			// This runs even when closing the result set or statement failed, because that
			// exception is caught just above.
			dbFactory.freeConnection(oConnectionDB);
		}
		
		return prcHistoryList;
	}
	
}
