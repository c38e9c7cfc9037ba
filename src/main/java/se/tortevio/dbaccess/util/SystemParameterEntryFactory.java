package se.tortevio.dbaccess.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConnectionManager;

/**
 * Cache loader for system parameters. Every load reads the whole SYSTEMPARAMETER table into a
 * single KEY_NAME to VALUE map, whatever key is asked for.
 */
public class SystemParameterEntryFactory implements CacheEntryFactory {

	// Create a logger
	private static final Logger log = LogManager.getLogger(SystemParameterEntryFactory.class);

	/**
	 * Returns a Map of Strings with the system parameter vales.
	 * The key is what's passed as argument.. then what's returned is always all parameters, so we ignore the "key".
	 */
	@Override
	public Object createEntry(Object key) throws Exception {
		log.trace("L36481 : CacheEntryFactory, reloading for key: " + key.toString());
		// The key must be exactly a String. Its value is otherwise ignored.
		if(key.getClass()!=String.class){
			log.error("E36490 : String argument required. Type:" + key.getClass());
			throw new IllegalArgumentException("String argument required.");
		}
		/*
		 * Load ALL subsystem parameters in one operation, and cache the result.
		 */
		Map<String,String> values = new HashMap<String, String>();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT KEY_NAME, VALUE FROM SYSTEMPARAMETER";

		log.trace("L36495 : getSubsystemParameters: sql: " + sql);
		try{
			// Create a database connection
			con = DBConnectionManager.getSingleton().getConnection();

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			while(rs.next()){
				// If KEY_NAME repeats, the last row read wins. A NULL VALUE is stored as null and
				// reads as the parameter default.
				values.put(rs.getString(1), rs.getString(2));
			}
		}
		catch(SQLException e){
			// SQL errors are logged and thrown, so no partial map is returned as the entry.
			log.error("E36491 : Exception in SystemParameterDBManager getSubsystemParameters method for  : "+e.getMessage());
			log.debug("D36492 : Exception in SystemParameterDBManager  ", e);
			throw e;
		}
		finally{
			try{
				if(rs != null){
					rs.close(); rs = null;
				}
				if(stmt != null){
					stmt.close(); stmt = null;
				}
			}
			catch (SQLException e) {
				log.error("E36493 : Exception in closing Resultset & Statement " + e.getMessage());
				log.debug("D36494 : Tracing the error occurred in closing Resultset & Statement", e);
			}
			// This runs outside the close try, so the connection goes back to the pool even if
			// closing the ResultSet or Statement failed.
			if(con != null){
				//Return the connection to the pool
				DBConnectionManager.getSingleton().freeConnection(con); con = null;
			}
		}
		return values;
	}
}
