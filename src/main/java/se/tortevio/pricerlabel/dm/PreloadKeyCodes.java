/*
 * Hands out one preload key code per timestamp string from a pool of 256 low-byte values and
 * records each assignment in the PRELOADKEYCODES table. initialize must run before getKeyCode,
 * because the free set is null until it is filled from the table. A timestamp already in the map
 * gets its stored code again; otherwise a free value is taken and recorded both in memory and in
 * the database. When the pool is empty, rows whose timestamp is past are deleted and the pool is
 * rebuilt before one more try.
 */
package se.tortevio.pricerlabel.dm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.dbaccess.IPreparedStatement;
import se.tortevio.dbaccess.QueryExecutor;

@Service("PreloadKeyCodes")
public class PreloadKeyCodes {
	
	private static final Logger log = LogManager.getLogger(PreloadKeyCodes.class);
	/**
	 * Keys loaded from the table are formatted by DateUtil, so a caller's timestamp reuses a
	 * stored code only if it uses that same string format. Rebuilding the pool adds entries but
	 * never removes any.
	 */
	private final Map<String, Integer> preloadKeyCodeMap = new HashMap<>();
	/**
	 * Low-byte values 0 to 255 not yet assigned; replaced with a new set on every rebuild.
	 */
	private HashSet<Integer> availableKeyCodeSet;
	private IDBFactory dbFactory;
	
	@Autowired
	protected PreloadKeyCodes( IDBFactory dbFactory )
	{
		this.dbFactory = dbFactory;
	}
	
	public void initialize() {
		initialiseAvailableKeyCodes();
	}
	
	private void initialiseAvailableKeyCodes() {
		availableKeyCodeSet = new HashSet<>();
		// Every value from 0 to 255 starts as free, then each code still stored in the table is
		// removed.
		for(int i=0; i<256; i++) {
			availableKeyCodeSet.add(i);
		}
		try ( QueryExecutor qe = new QueryExecutor();) {
			ResultSet resultSet = qe.executeQuery("SELECT TIMESTAMP, KEYCODE FROM PRELOADKEYCODES");
			while(resultSet.next()) {
				String timestamp = DateUtil.getDateStringFromDate(resultSet.getTimestamp("TIMESTAMP"));
				Integer keyCode = resultSet.getInt("KEYCODE");
				availableKeyCodeSet.remove(keyCode);
				preloadKeyCodeMap.put(timestamp, keyCode);
			}
		} catch ( SQLException sqlEx ) {
			log.error("E43737 : Error in initializing the PreloadKeyCodes ", sqlEx);
		}
	}

	private void freeKeyCodes() {
		try ( QueryExecutor qe = new QueryExecutor();) {
			// Deletes rows whose timestamp is before the database's current time; the pool is then
			// rebuilt from the rows that remain, even if the delete failed.
			qe.executeUpdate("DELETE FROM PRELOADKEYCODES WHERE TIMESTAMP < NOW()");
		} catch (SQLException e) {
			log.error("E43898 : Error while freeing key codes for preload ", e);
		}
		initialiseAvailableKeyCodes();
	}

	/**
	 * Synchronized because the map and the set are shared mutable state that this method reads and
	 * changes together.
	 */
	public synchronized int getKeyCode(String timestamp, int pageNumber) throws PreloadKeyCodeNotAvailableException {
		int keyCode = 0;

		if (preloadKeyCodeMap.containsKey(timestamp)) {
			keyCode = preloadKeyCodeMap.get(timestamp);
		} else {
			if(availableKeyCodeSet.size() > 0) {
				// HashSet order is unspecified, so the value taken is any free one, not
				// necessarily the lowest.
				Integer keyCodeLastByte = availableKeyCodeSet.iterator().next();
				availableKeyCodeSet.remove(keyCodeLastByte);
				preloadKeyCodeMap.put(timestamp, keyCodeLastByte);
				insertKeyCodeInDB(keyCodeLastByte, timestamp);
				keyCode = keyCodeLastByte;
			} else {
				freeKeyCodes();
				if (availableKeyCodeSet.size() > 0) {
					// After freeing, the set is non-empty, so the recursive call takes the
					// allocation branch.
					return getKeyCode(timestamp, pageNumber);
				} else {
					throw new PreloadKeyCodeNotAvailableException(
							"There is no key code avialable for preloading for timestamp " + timestamp);
				}

			}
		}
		// The subtraction binds tighter than the OR, and the high part is a multiple of 256, so
		// the key code fills the low byte. Page 0 with code 5 gives 0xff05; page 1 with code 5
		// gives 0xfe00 | 5 = 0xfe05.
		return 0xff00 - (pageNumber * 256) | keyCode;

	}
	
	/**
	 * SQL errors are only logged, so the in-memory assignment made by the caller stands even if
	 * the row was not written. The finally block always returns the connection to the factory.
	 */
	private void insertKeyCodeInDB(int keyCode, String timestamp) {
		String sql = "INSERT INTO PRELOADKEYCODES( TIMESTAMP, KEYCODE ) VALUE ( ?, ? )";
		IConnection con = null;
		IPreparedStatement preparedStatement = null;
		try {
			con = dbFactory.createConnection();
			preparedStatement = dbFactory.createPreparedStatement(sql, con);
			preparedStatement.setString(1, timestamp);
			preparedStatement.setInt(2, keyCode);
			preparedStatement.execute();
			preparedStatement.close();
		} catch (SQLException sqlEx) {
			log.error("E43736 : Error in inserting preload keycode", sqlEx);
		} finally {
			try {
				if(preparedStatement != null){
					preparedStatement.close();
				}
			} catch (SQLException e) {
				log.error("E43934 : Failed to close jdbc resources.", e);
			}
			dbFactory.freeConnection(con);
		}
	}
}
