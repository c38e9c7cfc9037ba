/*
 * Reads the database connection parameters from the configuration XML below the given install
 * directory and wraps them in a DatabaseDetails. The result is also kept in a static field, so
 * later callers can fetch the last parsed details through getDatabaseDetails without parsing
 * again.
 */
package se.tortevio.userconfig;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.dbaccess.DBConfigController;

public class DBConfigurationParser
{
	private static DatabaseDetails databaseDetails;

	public static DatabaseDetails parseXML(String pricerInstallPath) throws InitializationException
	{
		// parse the DatabaseConfiguration.xml to retrieve the
		// DatabaseParameters Node
		DBConfigController dbConfigController = new DBConfigController(pricerInstallPath + "\\R3Server\\config\\DatabaseConfiguration.xml");

		// retrieve the values for user, password, ClassName,
		// DatabaseAddress,Database and Port
		String user = dbConfigController.getDatabaseConfiguration().getDatabaseParameters().getUser();
		String password = dbConfigController.getDatabaseConfiguration().getDatabaseParameters().getPassword();
		String driver = dbConfigController.getDatabaseConfiguration().getDatabaseParameters().getDriver();
		String url = dbConfigController.getDatabaseConfiguration().getDatabaseParameters().getUrl();
		// Concatenating with the empty string turns whatever type getPort returns into text for
		// the URL.
		String port = "" + dbConfigController.getDatabaseConfiguration().getDatabaseParameters().getPort();
		String dbInstance = dbConfigController.getDatabaseConfiguration().getDatabaseParameters().getDatabase();
		String databaseServerName = dbConfigController.getDatabaseConfiguration().getDatabaseParameters()
				.getDatabaseAddress();

		databaseDetails = new DatabaseDetails(user, password, driver, url, port, dbInstance, databaseServerName);

		return databaseDetails;
	}

	static public class DatabaseDetails
	{
		private String user;
		private String password;
		private String url;
		private String driver;

		public DatabaseDetails(String user, String password, String driver, String url, String port,
				String dbInstance, String databaseServerName)
		{
			this.user = user;
			this.password = password;
			this.driver = driver;
			this.url = url + databaseServerName + ":" + port + "/" + dbInstance;
		}

		public String getDriver()
		{
			return driver;
		}

		public String getPassword()
		{
			// A password of exactly one space is read back as the empty string; the field must not
			// be null here, or this call throws.
			if (password.equalsIgnoreCase(" "))
			{
				return "";
			} else
			{
				return password;
			}
		}

		public String getUrl()
		{
			return url;
		}

		public String getUser()
		{
			return user;
		}
	}

	/**
	 * Returns null until parseXML has completed once.
	 */
	public static DatabaseDetails getDatabaseDetails()
	{
		return databaseDetails;
	}
}
