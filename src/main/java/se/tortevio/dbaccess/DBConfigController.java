/*
 * Loads DatabaseConfiguration.xml from the config folder, or from a given path, with JAXB and
 * keeps the result on the most recently constructed instance, which getSingleton returns. A
 * database name stored through setDatabase is static, so it is applied to the current
 * configuration at once and to any configuration a later constructor loads.
 */
package se.tortevio.dbaccess;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FilenameUtils;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.settings.DatabaseConfiguration;

public class DBConfigController {

	private static DBConfigController singleton;
	private DatabaseConfiguration dbConfig = null;
	private boolean isLoaded = false;
	private static String database;

	public DBConfigController() throws InitializationException{
		// The singleton is assigned before parsing, so when loading throws, getSingleton still
		// returns this instance and its getDatabaseConfiguration returns null.
		singleton = this;
		String dbBackupXmlFilePath = R3ServerFileUtil.R3Folder.CONFIG.getAbsolutePath() + File.separator + "DatabaseConfiguration.xml";
		try {
			if (dbConfig == null) {
				// JAXB builds the context from the se.tortevio.settings package, which must supply
				// an ObjectFactory or jaxb.index covering DatabaseConfiguration.
				JAXBContext jxb = JAXBContext.newInstance("se.tortevio.settings");
				Unmarshaller um = jxb.createUnmarshaller();
				dbConfig = (DatabaseConfiguration)um.unmarshal(new File(FilenameUtils.separatorsToSystem( dbBackupXmlFilePath)) );
				isLoaded = true;
				if (database != null)
				{
					dbConfig.getDatabaseParameters().setDatabase(database);
				}
			}
		} catch (JAXBException e) {
			throw new InitializationException("Unable to read db configuration. System halting. Message: " + e.getMessage() + " Trying to read file: " + dbBackupXmlFilePath);
		}
	}

	public DBConfigController(String dbBackupXmlFilePath) throws InitializationException{
		singleton = this;
		try {
			if (dbConfig == null) {
				JAXBContext jxb = JAXBContext.newInstance("se.tortevio.settings");
				Unmarshaller um = jxb.createUnmarshaller();
				dbConfig = (DatabaseConfiguration)um.unmarshal(new File(FilenameUtils.separatorsToSystem( dbBackupXmlFilePath)) );
				isLoaded = true;
				if (database != null)
				{
					dbConfig.getDatabaseParameters().setDatabase(database);
				}
			}
		} catch (JAXBException e) {
			throw new InitializationException("Unable to read db configuration. System halting. Message: " + e.getMessage() + " Trying to read file: " + dbBackupXmlFilePath);
		}
	}	
	public static DBConfigController getSingleton() {
		return singleton;
	}
	
	public synchronized DatabaseConfiguration getDatabaseConfiguration() {
		if (isLoaded) {
			return dbConfig;
		} else {
			return null;
		}
	}
	
	/**
	 * 
	 * @return the directory the database backup files are placed in. 
	 */
	public String getDatabaseBackUpDir()
	{
		// Keeps the text before the last separator after normalizing to the system separator; on
		// Windows "C:/bak/db.bak" becomes "C:\bak", and a bare "db.bak" comes back unchanged.
		if (isLoaded) {
			String name = dbConfig.getDatabaseBackup().getDatabaseBackupFullFilePath();
			name = FilenameUtils.separatorsToSystem(name);
			int index = name.lastIndexOf(File.separator);
			if (index == -1) {
				return name; // no separator found
			}
			return name.substring(0, index);
		} else {
			return null;
		}
		
	}

	/**
	 * Throws NullPointerException when this instance failed to load its configuration, after the
	 * static name has already been stored.
	 */
	public void setDatabase(String database)
	{
		
		DBConfigController.database = database;
		dbConfig.getDatabaseParameters().setDatabase(DBConfigController.database);
	}
}
