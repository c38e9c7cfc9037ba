/*
 * Dumps one database table with mysqldump and writes the output to a .sql file named after the
 * table, or to a Writer given through setWriter. The output is wrapped in USE and
 * FOREIGN_KEY_CHECKS statements. getArgList builds the options from the Table flags and the
 * connection settings of DBConfigController. It also stores dbName, which the USE line needs, so
 * writeTable calls it before writing. Each output line passes through filter, and failure is
 * judged from mysqldump's exit code after both of its output streams are drained.
 */
package se.tortevio.prc_new;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.util.ProcessExecutor;

public class TableCreateUtil extends PrcCreateUtil {

	private static final Logger log = LogManager.getLogger(TableCreateUtil.class);
	/**
	 * Set as a side effect of getArgList and null until that runs.
	 */
	private String dbName;
	/**
	 * When set, output goes here instead of a new file, and the try-with-resources in writeTable
	 * closes it after one table.
	 */
	private Writer writer;
	protected Table table;
	/**
	 * The only constructor sets this to true, so run always calls writeTable.
	 */
	private boolean isSingleTable = false;
	private final String baseFolder;

	public TableCreateUtil(Table table, String baseFolder) {
		this.table = table;
		isSingleTable = true;
		this.baseFolder = baseFolder;
	}

	public boolean run() {
		if (isSingleTable) {
			writeTable(table);
			return true;
		}
		return true;
	}

	private boolean writeTable(Table table) {
		List<String> argList = getArgList(table);
		ProcessExecutor processExecutor = new ProcessExecutor(getMysqldumpPath());
		processExecutor.setArg(argList);
		try {

			Process process = processExecutor.execute();
			// Spaces in the table name become "_AND_", so "A B" is written to "A_AND_B.sql".
			String outFileName = getDBScriptPath(baseFolder) + getFileSep() + table.getName().replace(" ", "_AND_") + ".sql";

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					BufferedWriter bufferedWriter = new BufferedWriter(getWriter(outFileName))) {
				String line;
				bufferedWriter.write("USE " + dbName + ";" + getLineSep());
				bufferedWriter.write("SET FOREIGN_KEY_CHECKS=0;" + getLineSep());
				// readLine strips line terminators, so any line break in the output must come from
				// filter's return value. A null from filter drops the line.
				while ((line = bufferedReader.readLine()) != null) {

					line = filter(line, table);
					if (line != null) {
						bufferedWriter.write(line);
					}

				}
				bufferedWriter.write("SET FOREIGN_KEY_CHECKS=1;" + getLineSep());
			}
			// stderr is collected only so it can be included in the failure log message.
			StringBuilder errorOutput = new StringBuilder();
			try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
				String errorLine;
				while ((errorLine = errorReader.readLine()) != null) {
					errorOutput.append(errorLine).append(getLineSep());
				}
			}
			// The exit code is checked only after both streams are consumed, and any nonzero value
			// counts as failure.
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				log.error("E36568 : mysqldump failed for table " + table.getName() + " in PRC, exit code " + exitCode + ": " + errorOutput);
				return false;
			}
			log.debug("D36566 : created table " + table.getName() + " in PRC");

		} catch (IOException e) {
			log.error("E36567 : error in creating table " + table.getName() + " in PRC", e);
			return false;
		} catch (InterruptedException e) {
			// This restores the interrupt flag that waitFor cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			log.error("E36567 : error in creating table " + table.getName() + " in PRC", e);
			return false;
		}
		return true;
	}

	private Writer getWriter(String outFileName) throws IOException {
		Writer destWriter;
		if (writer == null) {
			destWriter = new FileWriter(outFileName);
		}
		else {
			destWriter = writer;
		}
		return destWriter;
	}

	private List<String> getArgList(Table table) {
		List<String> argList = new ArrayList<>();
		// Each Table flag maps to a mysqldump switch. Data output adds --complete-insert, so every
		// INSERT names its columns.
		if (table.isDroptable()) {
			argList.add("--add-drop-table");
		}
		else {
			argList.add("--add-drop-table=false");
		}
		if (table.isData()) {
			argList.add("--no-data=false");
			argList.add("--complete-insert");
		}
		else {
			argList.add("--no-data");
		}

		if (!table.isCreatetable()) {
			argList.add("--no-create-info");
		}

		DBConfigController dbConfigController = DBConfigController.getSingleton();
		DatabaseParameters dbParams = dbConfigController.getDatabaseConfiguration().getDatabaseParameters();

		String host = dbParams.getDatabaseAddress();
		String argString = "";
		for (String arg : argList) {
			argString += " " + arg;
		}
		// This removes every "//" from the address, so "//dbhost" becomes "dbhost".
		host = host.replaceAll("//", "");

		argList.add("--host=" + host);
		argList.add("--port=" + dbParams.getPort());
		argList.add("--user=" + dbParams.getUser());
		argList.add("--password=" + dbParams.getPassword());

		argList.add("--hex-blob");
		// Binary columns are dumped as hex literals, and with extended inserts off each row is its
		// own INSERT statement, so a line filter can drop single rows.
		argList.add("--extended-insert=false");

		dbName = dbParams.getDatabase();
		// mysqldump takes the database and the table name as the final positional arguments, in
		// that order.
		argList.add(dbName);
		argList.add(table.getName());

		return argList;
	}

	public void setWriter(Writer writer) {
		this.writer = writer;
	}

}
