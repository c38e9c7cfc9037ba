/*
 * Runs and removes the SQL script files kept in the "Database Scripts" folder under a given server
 * path. executeDatabaseScripts lists that folder, puts the names in order and hands each file to
 * SQLScriptFileExecutor one at a time. deleteDatabaseScripts removes the folder's direct entries.
 * The class holds no state, so the two methods can be called in any order.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseOperations {

	private static final Logger log =LogManager.getLogger(DatabaseOperations.class);

	public DatabaseOperations() {

	}


	/**
	 * Deletes only the folder's direct entries, not the folder itself. File.delete fails on a
	 * non-empty subfolder, and its result is not checked.
	 */
	public void deleteDatabaseScripts (String pricerServerPath) {
		try {

			File oDatabaseConfigurationFile= new File(pricerServerPath+File.separator+"Database Scripts" );

			if (oDatabaseConfigurationFile.exists()) {
				String szFileList[] = oDatabaseConfigurationFile.list();

				if (szFileList != null) {
					for (String aFileList : szFileList) {
						File oTempFilePath = new File(FilenameUtils.separatorsToSystem
								(oDatabaseConfigurationFile+File.separator+aFileList));

						oTempFilePath.delete();
					}
				}
			}
			log.info ("L45233 : delete DatabaseScript is executed successfully");

			} catch (Exception ex) {
			log.error ("L45234 : delete DatabaseScript {}",ex.getMessage());
		}
	}


	/**
	 * Returns without work when the folder is missing, because list then gives null, or when it is
	 * empty. A failed script is logged and the next script still runs.
	 */
	public void executeDatabaseScripts(String pricerServerPath) {
		String scriptFileLocation = pricerServerPath + File.separator + "Database Scripts";
		File scriptPath = new File(scriptFileLocation);
		String[] scriptFiles = scriptPath.list();
		SQLScriptFileExecutor scriptExecutor = new SQLScriptFileExecutor();
		if (scriptFiles == null || scriptFiles.length == 0){
			return;
		}
		else {
			scriptFiles = sortFilesOrder(scriptFiles);

			for (String scriptFile : scriptFiles) {
				boolean isSuccess = scriptExecutor.executeScript(scriptFileLocation + File.separator + scriptFile);
				if (isSuccess) {
					log.info("L45235 : Successfully executed {}", scriptFile);
				} else {
					log.error("L45236 : Some of the SQLs have failed to execute in {}", scriptFile);
				}
			}
		}
	}


	/**
	 * Sorts the array in place and returns it. Example: ["b.sql","A.bak","c.bak"] sorts to
	 * ["A.bak","b.sql","c.bak"]. A.bak stays first, then c.bak shifts the others right, giving
	 * ["c.bak","A.bak","b.sql"]. The .bak files therefore end up in reverse alphabetical order
	 * among themselves.
	 */
	private String[] sortFilesOrder(String[] scriptFiles) {
		Arrays.sort(scriptFiles, String.CASE_INSENSITIVE_ORDER);

		// Move every .bak file to the front, keeping the order of the others
		for(int iiFront=0; iiFront < scriptFiles.length; iiFront++) {

			String szTemp = scriptFiles[iiFront];

			// Upper-casing both sides makes the suffix test case-insensitive, so "X.BAK" matches
			// too.
			if(scriptFiles[iiFront].toUpperCase().endsWith(".bak".toUpperCase())) {
				for (int ii = 0; ii < iiFront; ii++) {
					scriptFiles[iiFront - ii] = scriptFiles[iiFront - ii -1];
				}
				scriptFiles[0] = szTemp; 	//** Put the .bak file first
			}
		}

		return scriptFiles;
	}
}
