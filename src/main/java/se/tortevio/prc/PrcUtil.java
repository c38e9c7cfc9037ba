/*
 * Base for the PRC building steps: each subclass runs its step in execute and renders itself as an
 * XML element in getXmlTag. The shared helpers derive every folder from the user directory, for
 * example userdir/prc/work/Database Scripts for SQL scripts, and build escaped attributes and tab
 * indents for the XML.
 */
package se.tortevio.prc;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.dbaccess.DBConfigController;

public abstract class PrcUtil {

    public abstract boolean execute();

    public abstract String getXmlTag();

    protected String getMysqldumpPath() {
        DBConfigController dbConfigController = DBConfigController.getSingleton();
        // Builds the Windows executable name inside the configured MySQL bin folder.
        return dbConfigController.getDatabaseConfiguration().getDatabaseBackup().getMysqlbinpath() + getFileSep()
                + "mysqldump.exe";
    }

    public String getUserDir() {
        return FileDirUtils.getUserDir();
    }

    public String getFileSep() {
        return FileDirUtils.getFileSep();
    }

    public String getPrcBaseFolder() {
        return getUserDir() + getFileSep() + "prc";
    }

    public String getPrcConfigFolder() {
        return getPrcBaseFolder() + getFileSep() + "config";
    }

    public String getPrcWorkFolder() {
        return getPrcBaseFolder() + getFileSep() + "work";
    }

    public String getPrcSkeletonPath() {
        return getPrcBaseFolder() + getFileSep() + "prcfolders.prc";
    }

    public String getDBScriptPath() {
        return getPrcWorkFolder() + getFileSep() + "Database Scripts";
    }

    protected String getXmlAttr(String attrName, String attrVal) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again; a null value becomes the text null. Example: name with value a"b gives
        // name="a&quot;b" with a space on each side.
        return " " + attrName + "=\"" + String.valueOf(attrVal).replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;") + "\" ";
    }

    protected String getLineSep() {
        return System.getProperty("line.separator");
    }

    /**
     * indent(2) gives two tabs; zero or a negative count gives an empty string.
     */
    protected String indent(int n) {
        StringBuilder buf = new StringBuilder("");
        for (int i = 0; i < n; i++) {
            buf.append("\t");
        }
        return buf.toString();
    }
}
