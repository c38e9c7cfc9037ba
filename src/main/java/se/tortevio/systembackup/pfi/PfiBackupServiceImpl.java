package se.tortevio.systembackup.pfi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.dbaccess.DBConfigController;

/**
 * Builds PFI backup zips on a background thread and records the outcome for polling through
 * getStatus.
 */
@Service("PfiBackupService")
public class PfiBackupServiceImpl implements PfiBackupServiceInternal {

    private static final Logger log = LogManager.getLogger(PfiBackupServiceImpl.class);

    private final PfiWriter pfiWriter;

    private final PFIFileCreator pfiFileCreator;

    /**
     * What type of PFI file should be created.
     */
    public enum PFICreateType {
        ITEM, LINK, ITEM_AND_LINK
    }

    @Autowired
    private PfiBackupServiceImpl(PfiWriter pfiWriter, PFIFileCreator pfiFileCreator) {
        this.pfiWriter = pfiWriter;
        this.pfiFileCreator = pfiFileCreator;
    }

    // Synchronization for backup thread.
    private Semaphore semaphore = new Semaphore(1);
    private String status = "not_started";

    /**
     * Path of the last zip. It stays null until a backup completes and is reset to null by an
     * IOException.
     */
    private String lastBackup = null;

    /**
     * Get the status of the currently running backup thread.
     * <p>
     * States:
     * <ul>
     * <li>not_started</li>
     * <li>running</li>
     * <li>success</li>
     * <li>failed</li>
     * </ul>
     *
     * @return Status message (See above).
     */
    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public byte[] getLastBackupFileData() {
        String lastBackupPath = this.lastBackup;
        if (lastBackupPath == null) {
            return null;
        }
        File backupFile = new File(lastBackupPath);
        try (InputStream is = new FileInputStream(backupFile)) {
            return IOUtils.toByteArray(is);
        } catch (IOException ex) {
            log.warn("L52224 : Failed to read PFI backup file.", ex);
        }
        return null;
    }

    /**
     * Create a PFI file asynchronously. The file can be downloaded by calling getLastBackupFileData.
     * <p>
     * An invocation of this method will only start a backup thread if there is currently no other
     * backup thread running.
     * <p>
     * To check if the backup process is completed, call the getStatus method.
     *
     * @param pfiType PFI type selection parameter.
     * @return Returns true if the service was able to start a backup thread, otherwise false.
     */
    @Override
    public boolean createPFIFile(PFICreateType pfiType) {
        // Does not block. A request made while a backup runs returns false instead of queueing.
        if (!this.semaphore.tryAcquire()) {
            return false;
        }
        // Set before the thread starts, so a status poll right after this call cannot see the
        // outcome of the previous backup.
        this.status = "running";

        new Thread(() -> {
            try {
                this.createPfiSynchronous(pfiType);
            } finally {
                // Released in finally so a runtime exception in the backup cannot keep the permit
                // forever.
                this.semaphore.release();
            }
        }, "PfiBackup").start();

        return true;
    }

    /**
     * Create a PFI file synchronously. The file can be downloaded by calling getLastBackupFileData.
     *
     * @param pfiType PFI type selection parameter.
     */
    @Override
    public void createPfiSynchronous(PFICreateType pfiType) {

        log.info("L52204 : Started PFI backup.");

        this.status = "running";

        String tmpDirName = this.pfiFileCreator.getPFITempFolder();
        FileDirUtils.verifyOrCreateDir(tmpDirName);

        boolean successTarget = true;
        boolean successUpdate = true;

        String pfiBackupZipFile;
        try {

            // Creates the PFI files
            if (pfiType == PFICreateType.ITEM || pfiType == PFICreateType.ITEM_AND_LINK) {
                // A part that is skipped leaves its flag true, so only parts that actually ran can
                // turn the status to failed.
                successTarget = createPFIUpdate(tmpDirName);
            }

            if (pfiType == PFICreateType.LINK || pfiType == PFICreateType.ITEM_AND_LINK) {
                successUpdate = createPFITarget(tmpDirName);
            }

            // Zips everything in the temp folder, data and message files alike, and then removes
            // the folder.
            File[] files = new File(tmpDirName).listFiles();
            pfiBackupZipFile = this.pfiFileCreator.getPFIBackupZipFile();
            FileDirUtils.createZipFile(pfiBackupZipFile, files);
            FileDirUtils.deleteDirectory(tmpDirName);

            // Limit the number of local PFI backup files.
            FileDirUtils.limitFiles(DBConfigController.getSingleton().getDatabaseBackUpDir(),
                    DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseBackup().getNumberOfBackupsSaved(),
                    (dir, name) -> name.toUpperCase().startsWith("PFI"),
                    FileDirUtils.dateComparator);

        } catch (IOException e) {
            log.error("E36337 : IOError: {}", e.getMessage());
            this.status = "failed";
            this.lastBackup = null;
            return;
        }

        log.info("L52205 : Completed PFI backup.");

        if (successTarget && successUpdate) {
            this.status = "success";
        } else {
            this.status = "failed";
        }

        // Set even when a part failed, so a zip with status failed can still be downloaded.
        this.lastBackup = pfiBackupZipFile;
    }

    /**
     * This method creates the item update PFI file and its message file.
     *
     * @param tmpDir Temporary folder for storing the generated file- and message files.
     * @return True if the operation was successful, otherwise false.
     */
    private boolean createPFIUpdate(String tmpDir) {
        String backupFile = tmpDir + File.separator + "itembackup.i1";
        try (OutputStream os = new FileOutputStream(backupFile)) {
            // The same sign is passed to the writer and to the message file.
            this.pfiWriter.allItemsUpdate(os, PFIFileCreator.START_OF_RECORD_UPDATE);
            os.flush();
        } catch (IOException ex) {
            log.error("L52194 : Failed to create item pfi.", ex);
            return false;
        }

        // The message file is written only after the data file was closed without error.
        this.pfiFileCreator.generateMessageFile("itembackup", "UPDATE", tmpDir);
        return true;
    }

    /**
     * This method creates the link PFI file and its message file.
     *
     * @param tmpDir Temporary folder for storing the generated file- and message files.
     * @return True if the operation was successful, otherwise false.
     */
    private boolean createPFITarget(String tmpDir) {
        String backupFile = tmpDir + File.separator + "linkbackup.i1";
        try (OutputStream os = new FileOutputStream(backupFile)) {
            this.pfiWriter.allLinks(os, PFIFileCreator.START_OF_RECORD_TARGET);
            os.flush();
        } catch (IOException ex) {
            log.error("L52198 : Failed to create link pfi.", ex);
            return false;
        }

        this.pfiFileCreator.generateMessageFile("linkbackup", "TARGETLINK", tmpDir);
        return true;
    }

    /**
     * This function should be the entry point for creating PFI backups.
     * <p>
     * If both input parameters are false then this function will return false and do nothing.
     *
     * @param includeItems Include the itembackup.i1 pfi file.
     * @param includeLinks Include the linkbackup.i1 pfi file.
     * @return True if a backup thread was started, otherwise false.
     */
    @Override
    public boolean createPfiBackup(boolean includeItems, boolean includeLinks) {

        PFICreateType pfiType;

        // Both false starts nothing and returns false; otherwise the flags map to a PFICreateType.
        if (includeItems && includeLinks) {
            pfiType = PFICreateType.ITEM_AND_LINK;
        } else if (includeItems) {
            pfiType = PFICreateType.ITEM;
        } else if (includeLinks) {
            pfiType = PFICreateType.LINK;
        } else {
            return false;
        }

        return this.createPFIFile(pfiType);
    }
}
