/*
 * Reads and writes system parameters kept in the SYSTEMPARAMETER table, serving reads from a cache
 * and falling back to each parameter's default value. The constructor registers a cache whose
 * entry factory loads every row into one name-to-value map. Each typed getter first checks that
 * the parameter's default has the matching type, then goes through the protected getString(String)
 * cache lookup and parses the trimmed text. Writes go through setSystemParameter, which runs the
 * validators, changes the row, empties the cache so the next read reloads the table, and then
 * calls the listeners registered for that key.
 */
package se.tortevio.dbaccess.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.cache.CacheValueHandler;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.util.SystemParameterValidator;

/**
 * SystemParameter implementation backed by the SYSTEMPARAMETER table, with values cached.
 */
@Service("Systemparameter")
public class SystemparameterImpl implements SystemParameterInternal{

	private static final Logger log = LogManager.getLogger(SystemparameterImpl.class);
	/**
	 * Listeners per parameter key; a list is created on first registration and may hold the same
	 * listener more than once, in which case it is called once per entry.
	 */
	private Map<String,List<SystemParameterListener>> listenerMap = new HashMap<>();
	/**
	 * Validators per parameter key, run in registration order before any write to that key.
	 */
	private Map<String, List<SystemParameterValidator>> validatorMap = new HashMap<>();
	/**
	 * Stays null when the no-argument constructor is used, so any method that reaches the cache
	 * would then throw NullPointerException unless a subclass overrides it.
	 */
	private final CacheFactory cacheFactory;
	
	
	@Autowired
	public SystemparameterImpl(CacheFactory cacheFactory){
		this.cacheFactory = cacheFactory;
		
		// The cache must exist before any getter runs, because getString(String) throws
		// IllegalStateException when it cannot find the cache.
		createCache();
	}
	
	/**
	 * Skips cache creation entirely; only subclasses can call it, and they must supply their own
	 * value source.
	 */
	protected SystemparameterImpl() {
		this.cacheFactory = null;
	}

	protected void createCache() {
		//cachename , cacheEntryFactory, cacheExpirationSeconds
		cacheFactory.createCache(CacheName.SYSTEM_PARAMETERS, new SystemParameterEntryFactory(), 1800);
	}
	
	@Override
	public String getString(SystemParameters sp){
		return getString(sp, true);
	}
	
	@Override
	public String getString(SystemParameters sp, boolean required){
		// The default's class must be exactly String, since it is cast and returned unchanged when
		// no value is stored; the required flag does not affect the result.
		if(sp.getDefaultValue().getClass()!=String.class){
			log.error("E36500 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". String argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("Internal error. Usage error of default value for system parameter: " + sp.getKey()+". String argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		// Just a wrapper to use sp's default value ... 
		return getString(sp.getKey(), (String) sp.getDefaultValue());
	}

	private String getString(String name, String defaultValue){
		try {
			String tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			// Stored values are trimmed, but a missing value returns the default as it is.
			return tmp.trim();
		} catch (NumberFormatException e) {
			// E36502 : system parameter in wrong format, will use default value: {}
			log.error("E36502 : " + name + " in wrong format, will use default value: " + defaultValue);
			return defaultValue;
		}
	}
	
	@Override
	public Map<SystemParameters, Object> getSystemParameters(){
		Map<SystemParameters, Object> systemperameters = new HashMap<>();
			// Each parameter is read with the getter that matches its default's type; a default of
			// any other type is left out of the map.
			for(SystemParameters sp : SystemParameters.values()){
				try{
					if(sp.getDefaultValue() instanceof String){
						systemperameters.put(sp, getString(sp));
					}
					else if(sp.getDefaultValue() instanceof Integer){
						systemperameters.put(sp, getInt(sp));
					}
					else if(sp.getDefaultValue() instanceof Long){
						String raw = getString(sp.getKey());
						// A stored Long value that is not a plain signed integer, such as "12:30",
						// is parsed as a date instead; "-5" or "+40" goes to getLong, as does a
						// missing value, which then yields the default.
						if(raw != null && !raw.trim().matches("[+-]?\\d+")){
							systemperameters.put(sp, getDateStringAsLong(sp));
						}
						else{
							systemperameters.put(sp, getLong(sp));
						}
					}
					else if(sp.getDefaultValue() instanceof Boolean){
						systemperameters.put(sp, getBoolean(sp));
					}
					else if(sp.getDefaultValue() instanceof Float) {
						systemperameters.put(sp, getFloat(sp));
					}
					else if(sp.getDefaultValue() instanceof Double) {
						systemperameters.put(sp, getDouble(sp));
					}
				}
				catch(Exception e){
					// Parameters that cannot be read are left out.
				}
			}
		return systemperameters;
	}

	
	@Override
	public int getInt(SystemParameters sp){
		// The exact-class check guards the cast of the default; a mismatch is logged and thrown as
		// IllegalArgumentException instead of becoming a ClassCastException.
		if(sp.getDefaultValue().getClass()!=Integer.class){
			// E36503 : Internal error. Usage error of default value for system parameter: {}. Integer argument required, {} provided.
			log.error("E36503 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Integer argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("E36503 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Integer argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		// Just a wrapper to use sp's default value ... 
		return getInt(sp.getKey(), (Integer) sp.getDefaultValue());
	}

	@Override
	public long getLong(SystemParameters sp){
		if(sp.getDefaultValue().getClass()!=Long.class){
			// E65954 : Internal error. Usage error of default value for system parameter: {}. long argument required, {} provided.
			log.error("E65954 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Long argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("E65954 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Long argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		// Just a wrapper to use sp's default value ... 
		return getLong(sp.getKey(), (Long) sp.getDefaultValue());
	}

	
	@Override
	public boolean getBoolean(SystemParameters sp){
		if(sp.getDefaultValue().getClass()!=Boolean.class){
			log.error("E36506 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Boolean argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("E36506 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Boolean argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		// Just a wrapper to use sp's default value ... 
		return getBoolean(sp.getKey(), (Boolean) sp.getDefaultValue());
	}
	
	@Override
	public float getFloat(SystemParameters sp) {
		if(sp.getDefaultValue().getClass()!=Float.class){
			// L44800 : Internal error. Usage error of default value for system parameter: {}. Float argument required, {} provided.
			log.error("L44800 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Float argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("L44800 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Float argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		return getFloat(sp.getKey(), (Float) sp.getDefaultValue());
	}
	
	@Override
	public double getDouble(SystemParameters sp) {
		if(sp.getDefaultValue().getClass()!=Double.class){
			// L44801 : Internal error. Usage error of default value for system parameter: {}. Double argument required, {} provided.
			log.error("L44801 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Double argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("L44801 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Double argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		return getDouble(sp.getKey(), (Double) sp.getDefaultValue());
	}

	private int getInt(String name, int defaultValue){
		try {
			String tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			// A value with a non-numeric part, such as "12a", throws NumberFormatException here
			// and the default is returned after the error is logged.
			return Integer.valueOf(tmp.trim());
		} catch (NumberFormatException e) {
			// E36505 : system parameter value in wrong format, will use default value: {}
			log.error("E36505 : " + name + " value in wrong format, will use default value: " + defaultValue);
			return defaultValue;
		}
	}
	
	private long getLong(String name, long defaultValue){
		try {
			String tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			return Long.valueOf(tmp.trim());
		} catch (NumberFormatException e) {
			log.error("L65955 : " + name + " in wrong format, will use default value: " + defaultValue);
			return defaultValue;
		}
	}
	
	private boolean getBoolean(String name, boolean defaultValue){
		try {
			String tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			// Boolean.valueOf never rejects text: "TRUE" or "true" gives true, and anything else,
			// such as "yes" or "1", gives false.
			return Boolean.valueOf(tmp.trim());
		} catch (NumberFormatException e) {
			// E36508 : system parameter in wrong format, will use default value: {}
			log.error("E36508 : " + name + " in wrong format, will use default value: " + defaultValue);
			return defaultValue;
		}
	}
	
	/**
	 * Same pattern as getInt: missing gives the default, unparsable text is logged and gives the
	 * default.
	 */
	private float getFloat(String name, float defaultValue) {
		try {
			String tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			return Float.valueOf(tmp.trim());
		} catch (NumberFormatException e) {
			// L44802 : system parameter in wrong format, will use default value: {} 
			log.error("L44802 : " + name + " in wrong format, will use default value: " + defaultValue);
			return defaultValue;
		}
	}
	
	private double getDouble(String name, double defaultValue) {
		try {
			String tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			return Double.valueOf(tmp.trim());
		} catch (NumberFormatException e) {
			//L44803 : system parameter in wrong format, will use default value: {} 
			log.error("L44803 : " + name + " in wrong format, will use default value: " + defaultValue);
			return defaultValue;
		}
	}
	
	@Override
	public long getDateStringAsLong(SystemParameters sp){
		// The default must be a Long, which is the epoch-millisecond value returned when the
		// stored date is missing or cannot be read.
		if(sp.getDefaultValue().getClass()!=Long.class){
			log.error("E36556 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Long argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
			throw new IllegalArgumentException("E36556 : Internal error. Usage error of default value for system parameter: " + sp.getKey()+". Long argument required, "+sp.getDefaultValue().getClass().toString()+" provided.");
		}
		// Just a wrapper to fetch this systemparameters default value ... 
		return getDateStringAsLong(sp.getKey(), (long) sp.getDefaultValue());		
	}

	private long getDateStringAsLong(String name, long defaultValue)
	{
		java.util.Date tmpDate;
		String tmp = null;
		try {
			tmp = getString(name);
			if (tmp == null){
				return defaultValue;
			}
			tmp = tmp.trim();
			// The stored text must follow the pattern year-month-day hours:minutes:seconds with a
			// 24-hour clock; the result is milliseconds since the epoch.
			tmpDate = DateUtil.getDateFromString(tmp, "yyyy-MM-dd HH:mm:ss");
			return tmpDate.getTime();
		}
		catch(NullPointerException npe){
			log.trace("T36509 : " + name + " value in SYSTEMPARAMETER" + ", missing, will use default value: " + defaultValue);
		}
		catch(NumberFormatException nfe){
			//E36510 : system parameter value in wrong format, will use default value: {}
			log.error("E36510 : " + name + " value in SYSTEMPARAMETER" + ",  in wrong format, will use default value: " + defaultValue);
		}
		catch (ParseException pe) {
			//E36511 : system parameter value ({}) in wrong format, should be {} was {}, will use default value: {}
			log.error("E36511 : " + name + " value in SYSTEMPARAMETER" + ",  in wrong format, should be: " + "yyyy-MM-dd HH:mm:ss" + " was " + tmp + ", will use default value: " + defaultValue);
		}
		// Each caught failure is logged at a different level and then ends here with the default
		// value.
		return defaultValue;
	}

	/**
	 * Main method for fetching system parameters.
	 * @param name, the name or key of the system parameter to get.
	 * @return the system parameter value as a string
	 */
	protected String getString(String name) {
		// The cache holds one entry, keyed by the cache name, whose value is the map of every
		// stored parameter name to its value.
		Ehcache cch = cacheFactory.getCache(CacheName.SYSTEM_PARAMETERS);
		
		if (cch == null) {
			log.error("E36799 : Unable to get cache object for name: " + name);
			throw new IllegalStateException("E36799 : Unable to get cache object.");
		}
		@SuppressWarnings("unchecked")
		Map<String, String> values = (Map<String, String>) new CacheValueHandler<>(). getValue(cch, CacheName.SYSTEM_PARAMETERS.toString());		

		// Returns null for a name with no row, which every caller treats as "use the default".
		return values.get(name);
	}

	@Override
	public int getSecondsAsMilliseconds(SystemParameters sp) {
		// For example a stored 45 gives 45000; a missing or unparsable value scales the default
		// the same way.
		return 1000*getInt(sp);
	}
	
	@Override
	public int getHoursAsMilliseconds(SystemParameters sp) {
		// For example a stored 2 gives 2 × 3600 × 1000 = 7,200,000, computed in int arithmetic.
		return 1000*3600*getInt(sp);
	}
	
	@Override
	public void update(SystemParameters sp, String newValue){
		Connection con = null;
		try {
			// The pooled connection is always handed back in the finally block, even when
			// setSystemParameter throws.
			con = DBConnectionManager.getSingleton().getConnection();
			setSystemParameter(sp, newValue,con);			
		} catch (SQLException e) {
			// SQL errors are logged and not rethrown, so a caller of update gets no sign that the
			// write failed; setSystemParameter itself still throws.
			log.error("E36514 : Exception in setSystemParameter: "+e.getMessage(),e);
		}
		finally {
			if (con != null) {
				DBConnectionManager.getSingleton().freeConnection(con);
			}
		}

	}
	
	@Override
	public void setSystemParameter(SystemParameters sp, String value, Connection con) throws SQLException {
		// Validators run before any SQL is built; if one throws, the table, the cache and the
		// listeners are all left untouched.
		List<SystemParameterValidator> validators = validatorMap.get(sp.getKey());
		if(validators != null){
			for(SystemParameterValidator validator : validators){
				validator.validate(sp, value);
			}
		}
		
		StringBuilder sql = new StringBuilder();
		// Matches on the exact text of the default: with a default of Integer 30, the value "30"
		// deletes the row so reads fall back to the default, while " 30" is stored as a row.
		boolean isDefault = sp.getDefaultValue().toString().equals(value);

		if(isDefault){
			sql.append("DELETE FROM SYSTEMPARAMETER WHERE KEY_NAME=\"").append(sp.getKey()).append("\"");
			
		} else {
			// Whether to update or insert is decided from the cached map, so it reflects the table
			// as of the last cache load.
			String tmp = getString(sp.getKey());
			boolean isupdate = true;
			if (tmp == null){
				isupdate = false;
			}
			if (isupdate) { // update the existing value of key
				sql.append("UPDATE SYSTEMPARAMETER SET VALUE=?,LASTUPDATEDTIME=\"").append(DateUtil.getDatetimeString4now()).append("\"");
				sql.append(" WHERE KEY_NAME=\"").append(sp.getKey()).append("\";");	
			}
			else { // insert a new Value
				sql.append("INSERT INTO SYSTEMPARAMETER SET KEY_NAME=\"").append(sp.getKey()).append("\",VALUE=?");
				sql.append(",LASTUPDATEDTIME=\"").append(DateUtil.getDatetimeString4now()).append("\";");
			}
		}
		log.debug("D36516 : setSystemParameter: SQL: " + sql.toString());
		
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql.toString());
			// Only the update and insert statements have a value placeholder; the delete statement
			// has none, so binding it there would fail.
			if (!isDefault) {
				stmt.setString(1, value);
			}
			stmt.executeUpdate();
		}  finally {
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException e) {
					log.error("E36991 : Exception in closing Statement " + e.getMessage(), e);
				}
			}
		}
		
		//Clear the cache after inserting new update
		cacheFactory.getCache(CacheName.SYSTEM_PARAMETERS).removeAll();

		// call all registered listeners:
		List<SystemParameterListener> listeners = listenerMap.get(sp.getKey());
		// No list means nobody registered for this key, so the update ends without notifying
		// anyone.
		if(listeners == null){
			return;
		}	
		for(SystemParameterListener listener : listeners){
			// Listeners see the value as it was passed in, not re-read from the table, so a delete
			// to the default reports the default's text.
			listener.systemParameterUpdated(sp, value);
		}
	}

	@Override
	public void addSystemParameterListener(SystemParameters sp, SystemParameterListener listener){
		List<SystemParameterListener> listeners = listenerMap.computeIfAbsent(sp.getKey(), k->new ArrayList<>());
		listeners.add(listener);
	}
	
	@Override
	public void addSystemParameterValidator(SystemParameters sp, SystemParameterValidator validator){
		List<SystemParameterValidator> validators = validatorMap.computeIfAbsent(sp.getKey(), k->new ArrayList<>());
		validators.add(validator);
	}
	
	@Override
	public List<String> getAllSystemParametersRaw() {
		List<String>result = new ArrayList<>();
		
		// Reads the table directly, bypassing the cache, and also lists names that have no
		// matching parameter constant.
		try (QueryExecutor qe = new QueryExecutor()) {
			ResultSet rs = qe.executeQuery("SELECT * FROM systemparameter");
			
			while ( rs.next() ) {
				result.add( rs.getString("KEY_NAME") );
			}
		} catch (SQLException ex ) {
			// On a read error the names collected so far are still returned, so the list may be
			// partial or empty.
			log.warn("L44611 : Error when raw reading system parameter table, message: " + ex.getMessage(), ex);
		}
		return result;
	}

	@Override
	public void removeRawSystemParameter(String name) {
		// Escape the name so it cannot break out of the SQL string literal
		String escapedName = name == null ? null : name.replace("\\", "\\\\").replace("'", "''");
		try (QueryExecutor qe = new QueryExecutor() ) {
			// The cache is left as is, so cached reads keep returning the removed value until the
			// entry expires or clearCache runs.
			qe.executeUpdate("DELETE FROM systemparameter WHERE KEY_NAME='" + escapedName + "'" );
		} catch (SQLException ex ) {
			log.warn("L44612 : Error when raw removing system parameter entry, message: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void clearCache() {
		// Clear the cache
		cacheFactory.getCache(CacheName.SYSTEM_PARAMETERS).removeAll();
	}
}
