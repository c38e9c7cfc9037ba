/*
 * Writes the PFI message file that points at a data file and a result file, and builds the paths
 * of the PFI temp folder and backup zip. The first generateMessageFile resolves the paths and the
 * start-of-record number, then delegates to the second, which writes one comma-separated line.
 */
package se.tortevio.systembackup.pfi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.util.SystemParameterInternal;

@Component("PFIFileCreator")
public class PFIFileCreator {

    private static final Logger log = LogManager.getLogger(PFIFileCreator.class);

    @Autowired
    private SystemParameterInternal systemParameter;

    /**
     * Start-of-record numbers: 1001 for UPDATE, 1 for any other command.
     */
    static int START_OF_RECORD_UPDATE = 1001;
    static int START_OF_RECORD_TARGET = 1;

    public void generateMessageFile(String dataFileName, String pfiCommand, String tmpDir) {
        File messageFile = new File(tmpDir + File.separator + dataFileName + ".m1");
        String userDir = System.getProperty("user.dir");
        // Drops the last path element of the working directory, so PFIFiles lives beside it. For
        // example, /opt/app/bin gives /opt/app/PFIFiles.
        userDir = userDir.substring(0, userDir.lastIndexOf(File.separator));
        String backupDir = userDir + File.separator + "PFIFiles";

        String dataFile = backupDir + File.separator + "DataFiles" + File.separator + dataFileName + ".i1";
        String resultFile = backupDir + File.separator + "ResultFiles" + File.separator + dataFileName + ".r7";

        int sign;
        // The command is compared ignoring case; anything other than UPDATE gets the target
        // number.
        if (pfiCommand.equalsIgnoreCase("UPDATE")) {
            sign = START_OF_RECORD_UPDATE;
        } else {
            sign = START_OF_RECORD_TARGET;
        }
        generateMessageFile(dataFile, resultFile, sign, pfiCommand, messageFile);
    }

    public void generateMessageFile(String dataFile, String resultFile, int sign, String pfiCommand, File messageFile) {
        try {
            // Produces, for example, "UPDATE,1001,,<dataFile>,<resultFile>" or
            // "TARGETLINK,0001,,…", with the sign zero-padded to four digits and an empty third
            // field.
            String messageFileContent = pfiCommand + "," + String.format("%04d", sign) + ",," + dataFile + "," + resultFile;
            // Opened with append false, so an existing message file is overwritten.
            FileOutputStream fileoutputstream = new FileOutputStream(messageFile, false);
            PrintStream printstream = new PrintStream(fileoutputstream, false);
            printstream.print(messageFileContent);
            printstream.flush();
            fileoutputstream.flush();
            printstream.close();
            fileoutputstream.close();
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that the message file is
            // missing.
            log.error("E36330 : Exception in PFIFileCreator generateMessageFile : " + e);
        }
    }

    public String getPFIBackupZipFile() {
        String dBBackupDir = DBConfigController.getSingleton().getDatabaseBackUpDir();
        FileDirUtils.verifyOrCreateDir(dBBackupDir);
        // The backup directory is created first; the zip is named PFI-<date suffix>.zip there.
        return dBBackupDir + File.separator + "PFI-" + FileDirUtils.getFileDateSuffix() + ".zip";
    }

    public synchronized String getPFITempFolder() {
        String sPFItempDir = R3ServerFileUtil.R3Folder.TEMP.getAbsolutePath() + File.separator + "PFI-" + FileDirUtils.getFileDateSuffix();
        FileDirUtils.verifyOrCreateDir(sPFItempDir);
        return sPFItempDir;
    }
}
