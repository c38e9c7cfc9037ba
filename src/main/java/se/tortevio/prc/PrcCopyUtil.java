/*
 * Copies one file or directory, given as a path relative to the installation home, into the Files
 * folder of the PRC work folder under the same relative path. The home is the PRICER_HOME
 * environment variable when set and otherwise the parent of the user directory. getXmlTag writes
 * the path as a file element, and the constructors and getRemote convert between settings, remote
 * and plain forms.
 */
package se.tortevio.prc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.r3_3.remote.prc.RemoteCopy;
import se.tortevio.settings.Copy;

public class PrcCopyUtil extends PrcUtil {

    private static final Logger log = LogManager.getLogger(PrcCopyUtil.class);

    String filePath;

    public PrcCopyUtil(String filePath) {
        this.filePath = filePath;
    }

    public PrcCopyUtil(Copy copy) {
        this.filePath = copy.getName();
    }

    public PrcCopyUtil(RemoteCopy remoteFile) {
        this.filePath = remoteFile.getFilePath();
    }

    public String getFilePath() {
        return filePath;
    }

    public RemoteCopy getRemote() {
        return new RemoteCopy(filePath);
    }

    @Override
    public boolean execute() {

        String pricerHome = System.getenv().get("PRICER_HOME");

        // Fallback example: a user directory /opt/app/bin gives the home /opt/app.
        if (pricerHome == null || pricerHome.isEmpty()) {
            File file = new File(getUserDir());
            pricerHome = file.getParent();
        }

        String sourcePath = FilenameUtils.separatorsToSystem(pricerHome + getFileSep() + getFilePath());
        String destinationFilePath = FilenameUtils.separatorsToSystem(getPrcWorkFolder() + getFileSep() + "Files"
                + getFileSep() + getFilePath());

        try {
            // Both paths must resolve within their roots, so a path containing .. cannot read
            // outside the home or write outside the Files folder.
            if (!isInside(pricerHome, sourcePath)
                    || !isInside(getPrcWorkFolder() + getFileSep() + "Files", destinationFilePath)) {
                log.error("E36564 : Error in copying config file " + filePath + " to PRC, path is outside its folder");
                return false;
            }
            File source = new File(sourcePath);
            // A source that is not a directory, including one that does not exist, goes to
            // copyFile.
            if (!source.isDirectory()) {
                FileDirUtils.copyFile(sourcePath, destinationFilePath, true);
            } else {
                FileDirUtils.copyDirectory(source, new File(destinationFilePath));
            }
            log.debug("D36563 : Copied " + sourcePath + " to PRC");
            return true;
        } catch (IOException e) {
            log.error("E36564 : Error in copying config file " + filePath + " to PRC", e);
            return false;
        }
    }

    private static boolean isInside(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Unlike the checks in the other PRC classes, a path equal to the root is accepted here.
        return target.equals(basePath) || target.startsWith(basePath + File.separator);
    }

    @Override
    public String getXmlTag() {
        StringBuffer buf = new StringBuffer();
        buf.append(indent(2));
        buf.append("<file");
        buf.append(getXmlAttr("name", filePath));
        buf.append("/>");
        buf.append(getLineSep());
        return buf.toString();
    }
}
