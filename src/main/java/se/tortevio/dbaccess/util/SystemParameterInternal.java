package se.tortevio.dbaccess.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.util.SystemParameterValidator;

/**
 * Typed access keyed by the SystemParameters enum. Each typed getter requires the parameter's
 * default value to be exactly the matching boxed type. When no value is stored or the stored text
 * cannot be parsed, it returns that default.
 */
public interface SystemParameterInternal extends SystemParameter {

	/**
	 * @return see {@link #getString(SystemParameters, boolean)}
	 */
	public String getString(SystemParameters key);

	/**
	 * Returns the String which represents the system parameter with corresponding key field,
	 * or the parameter's default value if no value is stored.
	 */
	public String getString(SystemParameters key, boolean required);

	/**
	 * @return the system parameter as an int, or its default value
	 */
	public int getInt(SystemParameters key);

	/**
	 * @return the system parameter as a long, or its default value
	 */
	public long getLong(SystemParameters key);

	/**
	 * @return the system parameter as a boolean, or its default value
	 */
	public boolean getBoolean(SystemParameters key);

	/**
	 * @return the system parameter date string as epoch milliseconds, or its default value
	 */
	public long getDateStringAsLong(SystemParameters param);

	/**
	 * Returns the specified value in milliseconds
	 *
	 * @return the value as milliseconds
	 */
	public int getSecondsAsMilliseconds(SystemParameters key);

	/**
	 * Returns the specified value in milliseconds
	 *
	 * @return the value as milliseconds
	 */
	public int getHoursAsMilliseconds(SystemParameters key);

	/**
	 * Update existing value with the given key in table "SYSTEMPARAMETER"
	 * if doesn't exist inserts new value
	 *
	 * @param key
	 * @param newValue
	 */
	@Override
	public void update(SystemParameters key, String newValue);

	/**
	 * Update existing value with the given key in table "SYSTEMPARAMETER"
	 * if doesn't exist inserts new value
	 * @param params : the parameter to set
	 * @param newValue : the new value
	 * @param con : the database connection
	 * @throws SQLException : if anything goes wrong
	 */
	public void setSystemParameter(SystemParameters params, String newValue, Connection con) throws SQLException;

	/**
	 * Adds a listener to be informed when the value of a specific system parameter has been updated.
	 * @param sp The system parameter to listen to
	 * @param listener The object to be notified with the parameter and its new value.
	 */
	public void addSystemParameterListener(SystemParameters sp, SystemParameterListener listener);

	/**
	 * Adds a validator to be called before the value of a specific system parameter is updated.
	 * @param sp The system parameter to validate
	 * @param validator The object to validate the parameter and its new value.
	 */
	public void addSystemParameterValidator(SystemParameters sp, SystemParameterValidator validator);
	
	/**
	 * Lists the KEY_NAME of every row in SYSTEMPARAMETER, read straight from the table rather than
	 * the cache. This includes names with no SystemParameters constant.
	 */
	public List<String> getAllSystemParametersRaw();
	
	/**
	 * Deletes a row by its raw key name. The cache is not cleared, so the old value stays readable
	 * until the entry expires or clearCache is called.
	 */
	public void removeRawSystemParameter(String name);
	
	/**
	 * Empties the cache. The next read reloads the whole table.
	 */
	public void clearCache();

	/**
	 * The default value must be a Float.
	 */
	public float getFloat(SystemParameters p);

	/**
	 * The default value must be a Double.
	 */
	public double getDouble(SystemParameters sp);

}
