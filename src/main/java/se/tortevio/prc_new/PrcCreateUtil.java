package se.tortevio.prc_new;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConfigController;

/**
 * Base class for utility classes dumping data from the database.
 *
 */
public abstract class PrcCreateUtil {

    private final static Logger log = LogManager.getLogger(PrcCreateUtil.class);

    /**
     * Copies a file or a whole directory into the PRC at the same path relative to the Pricer home
     * folder. Logs and returns false on an IOException.
     */
    public static boolean copyFile(File file, String baseFolder) {
        String sourcePath = file.getAbsolutePath();
        String destinationFilePath = getDestination(file, baseFolder);
        try {
            File source = new File(sourcePath);
            if (!source.isDirectory()) {
                FileDirUtils.copyFile(sourcePath, destinationFilePath, true);
            } else {
                FileDirUtils.copyDirectory(source, new File(destinationFilePath));
            }
            log.debug("D36528 : Copied " + sourcePath + " to PRC");
            return true;
        } catch (IOException ioe) {
            log.warn("L36529 : Error in copying config file " + file + " to PRC", ioe);
            return false;
        }
    }

    /**
     * Returns the destination path to where the file should be copied in the PRC, keeping its path
     * relative to the Pricer home folder.
     *
     * @param file A File object of the file to copy.
     * @param baseFolder The base folder of the PRC.
     * @return String with destination path for the file.
     */
    protected static String getDestination(File file, String baseFolder) {
        // The file must lie under PRICER_HOME; the +1 skips the separator after the home path. For
        // example, home "/opt/pricer", file "/opt/pricer/config/a.xml" and base "/tmp/prc" give
        // "/tmp/prc/Files/config/a.xml".
        String destinationFilePath =  baseFolder + File.separator +
                "Files" + getFileSep() +
                file.getPath().substring(R3ServerFileUtil.R3Folder.PRICER_HOME.getFolder().getAbsolutePath().length() + 1);
        return destinationFilePath;
    }

    protected static String getMysqldumpPath() {
        DBConfigController dbConfigController = DBConfigController.getSingleton();
        // The mysqldump executable is expected in the MySQL bin folder configured for database
        // backup.
        String mysqldumpPath = dbConfigController.getDatabaseConfiguration().getDatabaseBackup().getMysqlbinpath() + getFileSep() + "mysqldump";
        return mysqldumpPath;
    }

    public static String getDBScriptPath(String base) {
        return base + getFileSep() + "Database Scripts";
    }

    public static String getFileSep() {
        return File.separator;
    }

    public static String getLineSep() {
        String value = System.getProperty("line.separator");
        if (value == null) {
            value = "\\";
        }
        return value;
    }

    /**
     * Drops comment, directive and blank lines and any line matching one of the table's ignore
     * patterns. CREATE TABLE becomes CREATE TABLE IF NOT EXISTS, so loading the script keeps an
     * existing table. A kept line gets a line separator appended.
     */
    String filter(String input, Table table) {
        if (input.startsWith("--") || input.startsWith("/*") || input.trim().isEmpty()) {
            return null;
        } else {
            for (String regex : table.ignoreMatching) {
                // String.matches must match the whole line, so a pattern meant to match part of a
                // line needs a leading and trailing ".*".
                if (input.matches(regex)) { // Ignore if matches any ignore regex
                    return null;
                }
            }
            if (input.contains("CREATE TABLE")) {
                input = input.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
            }
            return input + getLineSep();
        }
    }
}
