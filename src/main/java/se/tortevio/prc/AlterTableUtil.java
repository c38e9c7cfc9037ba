/*
 * Produces a SQL script in the PRC work folder that adds columns to an existing table, taking the
 * table's schema from mysqldump. execute runs mysqldump with schema-only arguments, writes a USE
 * line for the database name that getArgList records, and passes each dump line through filter,
 * which turns column definitions with a default into ALTER TABLE ... ADD COLUMN statements and
 * drops comments, the CREATE TABLE header, key lines and the engine line. Column definitions
 * naming a column in the column list are left out. The object is built from settings or from its
 * remote form, converts back through getRemote, and getXmlTag renders it as an altertable element
 * with one column child per name.
 */
package se.tortevio.prc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.r3_3.remote.prc.RemoteAlterTable;
import se.tortevio.settings.Altertable;
import se.tortevio.settings.Column;
import se.tortevio.settings.DatabaseParameters;
import se.tortevio.util.ProcessExecutor;

public class AlterTableUtil extends PrcUtil {

    private static final Logger log = LogManager.getLogger(AlterTableUtil.class);

    private String tableName;
    /**
     * Column names to leave out; an ADD COLUMN line mentioning any of them in backquotes is
     * dropped.
     */
    private List<String> columnList;
    /**
     * Set by getArgList during execute and then used for the USE line; null until execute has run.
     */
    private String dbName;

    public AlterTableUtil(Altertable altertable) {
        tableName = altertable.getName();
        columnList = new ArrayList<String>();
        List<Column> prcColumnList = altertable.getColumn();
        for (Column column : prcColumnList) {
            columnList.add(column.getName());
        }
    }

    public AlterTableUtil(RemoteAlterTable remoteAlterTable) {
        tableName = remoteAlterTable.getTableName();
        columnList = remoteAlterTable.getColumnList();
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(ArrayList<String> columnList) {
        this.columnList = columnList;
    }

    public String getTableName() {
        return tableName;
    }

    public RemoteAlterTable getRemote() {
        return new RemoteAlterTable(tableName, columnList);
    }

    // -----------------------------------------------------------------
    // Local Methods (Alter table - Create)
    // -----------------------------------------------------------------

    private String removeExcludedColumns(String columnString) {

        // A null or empty list keeps every line.
        if (columnList != null && columnList.size() > 0) {
            for (String column : columnList) {
                // Matching the backquoted name means a list entry price matches `price` but not
                // `price_old`; for example, with list [price] the line ALTER TABLE item ADD COLUMN
                // `price` int DEFAULT NULL; becomes null.
                if (columnString.indexOf("`" + column + "`") > -1) {
                    columnString = null;
                    break;
                }
            }
        }
        if (columnString != null) {
            // Kept lines get their line separator here because the ADD COLUMN branch of filter
            // does not add one.
            columnString += getLineSep();
        }
        return columnString;
    }

    @Override
    public boolean execute() {
        // getArgList must run before the USE line is written, because it is what sets dbName.
        List<String> argList = getArgList();

        ProcessExecutor processExecutor = new ProcessExecutor(getMysqldumpPath());
        processExecutor.setArg(argList);

        try {
            // The script is named after the table, so table item gives item.sql inside the
            // Database Scripts folder.
            String outFileName = getDBScriptPath() + getFileSep() + tableName + ".sql";
            // A table name such as ../x would resolve outside the script folder; the check returns
            // false before mysqldump is started.
            if (!isInside(getDBScriptPath(), outFileName)) {
                log.error("E36531 : error in creating table " + tableName + " in PRC, path is outside its folder");
                return false;
            }
            Process create = processExecutor.execute();
            // Only standard output of mysqldump is read, so a dump that prints nothing gives a
            // script containing only the USE line.
            BufferedReader in = new BufferedReader(new InputStreamReader(create.getInputStream()));
            BufferedWriter out = new BufferedWriter(new FileWriter(outFileName));

            out.write("USE " + dbName + ";" + getLineSep());

            String line = null;
            while ((line = in.readLine()) != null) {
                // filter returns null for dropped lines, and every kept line already ends with a
                // line separator.
                line = filter(line);

                if (line != null) {
                    out.write(line);
                }

            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            log.error("E36531 : error in creating table " + tableName + " in PRC", e);
            return false;
        }
        return true;
    }

    /**
     * Both paths are made canonical, so .. segments and symbolic links are resolved before
     * comparing; the target must lie strictly below base, so base itself gives false. Example:
     * base /w/db, path /w/db/../t.sql resolves to /w/t.sql, which does not start with /w/db/, so
     * false.
     */
    private static boolean isInside(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(basePath + File.separator);
    }

    private String filter(String line) {
        if (line.startsWith("--") || line.startsWith("/*") || line.trim().isEmpty()) {
            return null;
        }

        // The engine line also contains DEFAULT, hence its exclusion. Example for table item: the
        // line   `qty` int(11) DEFAULT NULL, becomes ALTER TABLE item ADD COLUMN   `qty` int(11)
        // DEFAULT NULL,; and the regex then replaces the trailing ,; with ;.
        if (!containsString(line, "ENGINE=MyISAM", "ENGINE=InnoDB") && containsString(line, "default", "DEFAULT")) {
            String alterString = "ALTER TABLE " + tableName + " ADD COLUMN ";
            line = alterString + line + ";";
            line = line.replaceFirst(",\\s*;$", ";");
            line = removeExcludedColumns(line);
        } else {

            // Drops the CREATE TABLE header, the closing engine line and PRIMARY KEY, KEY and
            // UNIQUE KEY lines; any other line, such as a column definition without a default, is
            // copied unchanged.
            if (line.startsWith("CREATE TABLE")
                    || containsString(line, "ENGINE=MyISAM", "ENGINE=InnoDB", "PRIMARY KEY", "KEY `")) {
                line = null;
            } else {
                line += getLineSep();
            }
        }
        return line;
    }

    /**
     * The match is case-sensitive, which is why filter passes both default and DEFAULT.
     */
    private boolean containsString(String source, String... value) {
        for (String token : value) {
            if (source.indexOf(token) != -1) {
                return true;
            }
        }
        return false;
    }

    private List<String> getArgList() {
        List<String> argList = new ArrayList<String>();
        // Schema-only options: no DROP TABLE, no data rows, but the CREATE TABLE statement is
        // kept.
        argList.add("--add-drop-table=false");
        argList.add("--no-data");
        argList.add("--no-create-info=false");

        DBConfigController dbConfigController = DBConfigController.getSingleton();

        DatabaseParameters dbParams = dbConfigController.getDatabaseConfiguration().getDatabaseParameters();

        String host = dbParams.getDatabaseAddress();
        String argString = "";
        for (String arg : argList) {
            argString += " " + arg;
        }

        // Removes every // from the configured address, so //dbhost becomes dbhost.
        host = host.replaceAll("//", "");

        argList.add("--host=" + host);
        argList.add("--port=" + dbParams.getPort());
        argList.add("--user=" + dbParams.getUser());
        argList.add("--password=" + dbParams.getPassword());
        argList.add("--hex-blob");

        // Database and table name go last as the positional arguments, and the recorded dbName is
        // what execute writes into the USE line.
        dbName = dbParams.getDatabase();
        argList.add(dbName);
        argList.add(tableName);
        return argList;
    }

    @Override
    public String getXmlTag() {
        // Rendered at indent level 2 inside a section element, with each column at level 3; names
        // are escaped by getXmlAttr.
        StringBuffer buf = new StringBuffer();
        buf.append(indent(2));
        buf.append("<altertable");
        buf.append(getXmlAttr("name", tableName));
        buf.append(">");
        buf.append(getLineSep());

        for (String col : columnList) {
            buf.append(indent(3));
            buf.append("<column");
            buf.append(getXmlAttr("name", col));
            buf.append("/>");
            buf.append(getLineSep());
        }

        buf.append(indent(2));
        buf.append("</altertable>");
        buf.append(getLineSep());

        return buf.toString();
    }

}
