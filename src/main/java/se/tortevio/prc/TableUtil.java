/*
 * Runs mysqldump for a single table and writes its output, with comment and blank lines removed
 * and a leading USE statement, to a .sql file in the database script folder. Three flags, taken
 * from either a settings Table or a RemoteTable, decide whether DROP TABLE, CREATE TABLE and row
 * data are dumped. The same flags can be turned back into a RemoteTable or an XML table tag.
 * execute builds the argument list, which also records the database name, then streams the process
 * output through filter into the file.
 */
package se.tortevio.prc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.r3_3.remote.prc.RemoteTable;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.settings.Table;
import se.tortevio.util.ProcessExecutor;

/**
 * Dumps data from a table to a PRC file.
 *
 */
public class TableUtil extends PrcUtil {

    private final static Logger log = LogManager.getLogger(TableUtil.class);
    private String name;
    private boolean isDropTable;
    private boolean isData;
    private boolean isCreateTable;
    /**
     * Set by getArgList and read by execute for the USE line; it stays null until getArgList has
     * run.
     */
    private String dbName;

    public TableUtil(Table table) {
        this.name = table.getName();
        this.isDropTable = table.getDroptable();
        this.isData = table.getData();
        this.isCreateTable = table.getCreatetable();
    }

    public TableUtil(RemoteTable remoteTable) {
        this.name = remoteTable.getName();
        this.isDropTable = remoteTable.isDropTable();
        this.isData = remoteTable.isData();
        this.isCreateTable = remoteTable.isCreateTable();
    }

    public String getName() { return name; }

    public boolean isDropTable() { return isDropTable; }

    public boolean isData() { return isData; }

    public boolean isCreateTable() { return isCreateTable; }

    public RemoteTable getRemote() {
        return new RemoteTable(name, isDropTable, isData, isCreateTable);
    }

    @Override
    public boolean execute() {
        // Building the arguments first also sets dbName, which the USE line below needs; moving
        // this call later would write USE null.
        List<String> argList = getArgList();
        ProcessExecutor processExecutor = new ProcessExecutor(getMysqldumpPath());
        processExecutor.setArg(argList);
        try {
            Process process = processExecutor.execute();
            // Output goes to the script folder as the table name plus .sql, so a table named items
            // gives items.sql; FileWriter overwrites an existing file.
            String outFileName = getDBScriptPath() + getFileSep() + name + ".sql";
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outFileName));
            bufferedWriter.write("USE " + dbName + ";" + getLineSep());
            String line = null;
            // Reads the process standard output until it ends; lines that filter rejects are
            // skipped.
            while ((line = bufferedReader.readLine()) != null) {
                line = filter(line);
                if (line != null) {
                    bufferedWriter.write(line + getLineSep());
                }
            }
            bufferedReader.close();
            bufferedWriter.flush();
            bufferedWriter.close();
            log.debug("D36530 : created table " + name + " in PRC");
            return true;
        } catch (IOException e) {
            log.error("E36534 : error in creating table " + name + " in PRC", e);
            return false;
        }
    }

    /**
     * Returns a list of arguments for the mysqldump call
     *
     *  --add-drop-table  - Add a DROP TABLE statement before each CREATE TABLE
     *  --no-data - Will only dump dropping and creating table.
     *  --no-create-info  - Will only dump data.
     *
     * @return the mysqldump arguments
     */
    private List<String> getArgList() {
        List<String> argList = new ArrayList<>();

        // Each option is passed in both states, either as =false or as the --no- switch, so every
        // run states all three choices explicitly.
        if (isDropTable) {
            argList.add("--add-drop-table");
        } else {
            argList.add("--add-drop-table=false");
        }

        if (isData) {
            // --complete-insert makes each INSERT list its column names.
            argList.add("--no-data=false");
            argList.add("--complete-insert");
        } else {
            argList.add("--no-data");
        }

        if (isCreateTable) {
            argList.add("--no-create-info=false");
        } else {
            argList.add("--no-create-info");
        }

        DBConfigController dbConfigController = DBConfigController.getSingleton();
        DatabaseParameters dbParams = dbConfigController.getDatabaseConfiguration().getDatabaseParameters();

        String host = dbParams.getDatabaseAddress();

        String argString = "";
        for (String arg : argList){
            argString = argString + " " + arg;
        }
        // Removes every "//" from the configured address, so //dbhost becomes dbhost.
        host = host.replaceAll("//", "");
        argList.add("--host=" + host);
        argList.add("--port=" + dbParams.getPort());
        argList.add("--user=" + dbParams.getUser());
        argList.add("--password=" + dbParams.getPassword());
        argList.add("--hex-blob");

        dbName = dbParams.getDatabase();
        // The database and table names go last as positional arguments, so mysqldump dumps only
        // this table of that database.
        argList.add(dbName);
        argList.add(name);
        return argList;
    }

    @Override
    public String getXmlTag() {
        // Only droptable=true, createtable=false and data=true are written, so a table with drop
        // off, create on and data off gets just the name attribute.
        StringBuffer tagBuffer = new StringBuffer();
        tagBuffer.append(indent(2));
        tagBuffer.append("<table" + getXmlAttr("name", name));
        if (isDropTable) {
            tagBuffer.append(getXmlAttr("droptable", "true"));
        }
        if (!isCreateTable) {
            tagBuffer.append(getXmlAttr("createtable", "false"));
        }
        if (isData) {
            tagBuffer.append(getXmlAttr("data", "true"));
        }
        tagBuffer.append("/>");
        tagBuffer.append(getLineSep());
        return tagBuffer.toString();
    }

    /**
     * Filters out comments and empty lines.
     * @param input a line of mysqldump output
     * @return the line with a line separator appended, or null if it is filtered out
     */
    private String filter(String input) {
        if (input.startsWith("--") || input.startsWith("/*") || input.trim().isEmpty()) {
            return null;
        } else {
            return input + getLineSep();
        }
    }
}
