/*
 * Dumps the whole configured database with mysqldump into database.sql under the Database Scripts
 * folder of a chosen base folder. The constructor reads the connection settings once from
 * DBConfigController, and dump builds the arguments from them. dump then starts the process and
 * writes a script that selects the database, turns foreign key checks off and drops every table
 * now present. After that it copies the dump output unfiltered and turns the checks back on.
 */
package se.tortevio.prc_new;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.util.ProcessExecutor;

/**
 * Dumps the full database to a PRC file.
 *
 */
public class DatabaseDumpUtil extends PrcCreateUtil {

    private final static Logger log = LogManager.getLogger(DatabaseDumpUtil.class);
    private String name;
    private String host;
    private int port;
    private String user;
    private String password;
    private File baseFolder;
    private String filename = "database.sql";

    public DatabaseDumpUtil(File baseFolder) {
        DBConfigController dbConfigController = DBConfigController.getSingleton();
        DatabaseParameters dbParams = dbConfigController.getDatabaseConfiguration().getDatabaseParameters();
        name = dbParams.getDatabase();
        host = dbParams.getDatabaseAddress().replaceAll("//", "");
        port = dbParams.getPort();
        user = dbParams.getUser();
        password = dbParams.getPassword();
        this.baseFolder = baseFolder;
    }

    public boolean dump() {
        List<String> argList = getArgList();
        ProcessExecutor processExecutor = new ProcessExecutor(getMysqldumpPath());
        processExecutor.setArg(argList);
        // The path is built before the try so the error log can name it; for base /x it is /x,
        // then Database Scripts, then database.sql, joined by the file separator.
        String outFileName = getDBScriptPath(baseFolder.getAbsolutePath()) + getFileSep() +  filename;
        try {
            Process process = processExecutor.execute();
            // try-with-resources closes the reader and both writers even when a write fails; the
            // buffered writer is closed first, which flushes it into the FileWriter.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 Writer writer = new FileWriter(outFileName);
                 BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                bufferedWriter.write("USE " + name + ";" + getLineSep());
                // Foreign key checks stay off while tables are dropped and refilled, so the order
                // of tables in the dump does not matter.
                bufferedWriter.write("SET FOREIGN_KEY_CHECKS=0;" + getLineSep());
                QueryExecutor qe = new QueryExecutor();
                List<String> tables = qe.getDatabaseTables();
                for (String t : tables) {
                    // The table list comes from the live database, not from the dump, and the
                    // database name is lowercased; for database Shop and table items this writes
                    // DROP TABLE IF EXISTS `shop`.`items`;.
                    bufferedWriter.write("DROP TABLE IF EXISTS `" + name.toLowerCase() + "`.`" + t + "`;" + getLineSep());
                }
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line != null) {
                        bufferedWriter.write(line + getLineSep());
                    }
                }
                bufferedWriter.write("SET FOREIGN_KEY_CHECKS=1;" + getLineSep());
            }
            log.debug("D80096 : created dump " + outFileName + " in PRC");
            return true;
        } catch (IOException e) {
            log.error("E80087 : error in creating table " + outFileName + " in PRC", e);
            return false;
        }
    }

    /**
     * Returns a list of arguments for the mysqldump call, dumping all data with
     * complete, one-row-per-statement inserts.
     *
     * @return the mysqldump arguments
     */
    private List<String> getArgList() {
        List<String> argList = new ArrayList<>();
        // Rows are always included, --complete-insert names the columns and
        // --extended-insert=false writes one INSERT per row.
        argList.add("--no-data=false");
        argList.add("--complete-insert");
        host = host.replaceAll("//", "");
        argList.add("--host=" + host);
        argList.add("--port=" + port);
        argList.add("--user=" + user);
        argList.add("--password=" + password);
        argList.add("--hex-blob");
        argList.add("--extended-insert=false");

        argList.add(name);
        return argList;
    }
}
