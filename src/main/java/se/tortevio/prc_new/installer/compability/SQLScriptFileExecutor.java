/*
 * Executes a SQL script file statement by statement on a connection from the DBConnectionManager
 * singleton. Lines are read as UTF-8 and trimmed, and comments and blank lines are dropped. Lines
 * are joined until one ends with ";", and the joined text goes to QueryExecutor.executeUpdate. A
 * duplicate-key failure (SQLState 23000) is retried with INSERT turned into REPLACE.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.dbaccess.QueryExecutor;

public class SQLScriptFileExecutor {

	private static final Logger log = LogManager.getLogger(SQLScriptFileExecutor.class);


	/**
	 * Returns false when the file is missing, when a statement fails with any state other than
	 * 23000, or when reading or connecting fails. A failed REPLACE retry is only logged and leaves
	 * the result unchanged.
	 */
	public boolean executeScript(String scriptFilePath) {
		boolean success = true;

		Reader in = null;
		BufferedReader reader = null;
		QueryExecutor qe = null;
		File script = new File(scriptFilePath);

		if (!script.exists()) {
			log.info("L45253 : SCRIPT FILE {} DOES NOT EXISTS", script.getAbsolutePath());
			return false;
		}
		else {
			log.info("L45254 : Reading script: {}", script.getAbsolutePath());
		}

		try {
			in = new InputStreamReader(new FileInputStream(script), "UTF-8");
			reader = new BufferedReader(in);
			qe = new QueryExecutor(DBConnectionManager.getSingleton().getConnection());
			String line;
			StringBuffer buffer = new StringBuffer();

			while ((line = reader.readLine()) != null) {		//*** Control loop for reading from SQL-Script
				line = line.trim();

				if (line.indexOf("/*") == 0) {
					// A comment that closes on the same line is skipped as a whole
					if (line.lastIndexOf("*/") == line.length() - 2) {
						continue;
					}
					// Skip the lines of a multi-line comment up to its closing line
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.endsWith("*/")) break;
					}
					if (line == null) break;
				}

				// Only whole-line comments starting with "#" or "--" are dropped; text after a
				// statement on the same line is kept.
				if (line.length() <= 0 || line.indexOf("#") == 0 || line.indexOf("--") == 0 ||
						line.endsWith("*/")) {
					continue;
				}
				buffer.append(line);

				// A statement ends when a line's last character is ";", and the semicolon stays in
				// the text. Otherwise a space is added, so "INSERT INTO t" then "VALUES (1);"
				// become "INSERT INTO t VALUES (1);".
				if (line.lastIndexOf(';') == line.length() - 1) {
					String sqlCmd = buffer.toString();
					try {

						qe.executeUpdate(sqlCmd);
					}
					catch (SQLException e) {
						if ("23000".equals(e.getSQLState())) {
							String replace_sql = null;

							try {
								// String.replace changes every "INSERT " in the statement, not
								// just the first.
								replace_sql = sqlCmd.replace("INSERT ", "REPLACE ");
								qe.executeUpdate(replace_sql);
							}
							catch (SQLException se) {
								log.error("L45255 : SQL error updating values: {}, {}, {}", se.getMessage(), se.getSQLState(), replace_sql);
							}

						} else {
							success = false;
							log.info("L45256 : SQL statement failed: {}", sqlCmd);
							log.info("L45257 : SQLException msg: {}", e.getMessage());
						}
					}
					// The buffer is reset whether or not the statement succeeded. Text left
					// without a closing ";" at end of file is never executed.
					buffer = new StringBuffer();
				} else buffer.append(" ");
			}
		} catch (IOException | SQLException e) {
			success = false;
			log.error("L45258 : Error reading from script: {}", e.getMessage());

		} finally {
			try {
				if (reader != null) reader.close();
				if (in != null) in.close();
				if (qe != null) qe.close();

			} catch (IOException e) {
				log.error("L45259 : Error closing resources after reading script: {}", e.getMessage());
			}
		}
		log.info("L45260 : Finished executing script {}", script.getAbsolutePath());
		return success;
	}
}
