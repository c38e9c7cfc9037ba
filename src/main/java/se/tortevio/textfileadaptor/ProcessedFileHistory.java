package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles processed files, by doing one of the following:
 * <ul>
 * <li>Deleting the file.</li>
 * <li>Moving file to a processed files backup storage.</li>
 * <li>Moving file to an error storage.</li>
 * </ul>
 * The copy will be renamed if there already exist a file with that name.
 */
public class ProcessedFileHistory
{

    private static final Logger log = LogManager.getLogger(ProcessedFileHistory.class);

    private boolean lastCopyFailed;

    /**
     * Handles {@code dataFile} after processing:
     * <ul>
     * <li>Deleted if {@code success} is true, {@link ConfigData#isDeleteProcessedFiles()} is true and
     * the delete delay is zero or less</li>
     * <li>Moved to {@code processed/} if {@code success} is true otherwise</li>
     * <li>Moved to {@code processed/errors/} if {@code success} is false</li>
     * </ul>
     */
    void moveFileToHistory(File dataFile, boolean success)
    {
        if (success)
        {
            // Files are deleted here only when the delay is zero or less. With a positive delay
            // they go to processed/, and deleteOldFiles removes them later.
            if (this.shouldDeleteFileOnCompletion())
            {
                String resultMessage = dataFile.delete() ? " was deleted successfully" : " could not be deleted";
                log.info("I52042 : The file " + dataFile.getName() + resultMessage);
            }
            else
            {
                this.moveToBackupFolder(dataFile);
            }
        }
        else
        {
            // Failed files go to processed/errors
            this.moveToErrorFolder(dataFile);
        }
    }

    /**
     * Only direct files in processed/ whose names match the configured pattern are removed, so
     * errors/ is left alone. The delay is in days, and 1000L keeps the arithmetic in long. For
     * example, 30 days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE.
     */
    void deleteOldFiles()
    {
        ConfigData configData = Configuration.getCurrentConfigData();
        if (configData.isDeleteProcessedFiles())
        {
            // Path to the processed files folder
            String processedFolder = configData.getScanFolderPath() + File.separator + "processed";
            // This is null when the folder does not exist, and then nothing is deleted.
            File[] processedFiles = new File(processedFolder).listFiles();
            if (processedFiles != null)
            {
                for (File processedFile : processedFiles)
                {
                    // Determine the time delete files modified before
                    long deleteThreshold = new Date().getTime()
                            - configData.getDelayUntilDeleteProcessedFiles() * 1000L * 60 * 60 * 24;

                    // Gets any regex pattern that is valid for this config
                    String fileNamePattern = configData.getFileNamePattern();
                    String fileNameRegex = FileScanner.convertPatternToRegexp(fileNamePattern);

                    if (processedFile.isFile()
                            && processedFile.lastModified() < deleteThreshold
                            && Pattern.matches(fileNameRegex, processedFile.getName()))
                    {
                        processedFile.delete();
                    }
                }
            }
        }
    }

    /**
     * This creates results/ under the configured scan folder if needed, and returns its path.
     */
    String getResultFolder()
    {
        // Gets scanfolder path, add file separator and /results
        String resultFolderPath = Configuration.getCurrentConfigData().getScanFolderPath()
                + File.separator + "results";
        this.createFolder(resultFolderPath);

        return resultFolderPath;
    }

    private void moveToErrorFolder(File dataFile)
    {
        log.info("I52056 : Moving file : " + dataFile.getName() + " to error folder");

        // Unlike results/, these folders are placed beside the data file, not under the configured
        // scan folder.
        File fileDirectory = dataFile.getParentFile();
        String processedFolder = fileDirectory.getAbsolutePath() + File.separator + "processed";
        this.createFolder(processedFolder); // Creates folder if it does not exist
        String errorFolder = processedFolder + File.separator + "errors";
        // mkdir creates only one level, so processed/ must be created before errors/.
        this.createFolder(errorFolder); // Creates folder if it does not exist

        // The source is deleted only when the copy succeeded. copyFile reports failures in the log.
        this.copyFile(dataFile.getAbsolutePath(), errorFolder + File.separator + dataFile.getName());
        if (!this.lastCopyFailed && !dataFile.delete())
        {
            log.error("E70141 : Failed to remove the already processed file : " + dataFile.getName());
        }

    }

    private void moveToBackupFolder(File dataFile)
    {
        log.info("I52041 : Moving file : " + dataFile.getName() + " to Processed folder");

        // Get full path to directory (without file)
        File fileDirectory = dataFile.getParentFile();

        // Add ./processed
        String processedFolder = fileDirectory.getAbsolutePath() + File.separator + "processed";
        this.createFolder(processedFolder); // Creates folder if it does not exist

        this.copyFile(dataFile.getAbsolutePath(), processedFolder + File.separator + dataFile.getName());
        if (!this.lastCopyFailed && !dataFile.delete())
        {
            log.error("E70142 : Failed to remove the already processed file : " + dataFile.getName());
        }

    }

    private void createFolder(String folderPath)
    {
        // mkdir creates a single level. A failure is only logged, and the later copy then fails to
        // open its output.
        File folderFile = new File(folderPath);
        if (folderFile.exists() && folderFile.isDirectory())
        {
            // No need to create folder, already exist
        }
        else
        {
            // Folder does not exist => create it
            boolean mkdir = folderFile.mkdir();
            String result = mkdir ? " successfully created" : " could not be created";
            log.info("I52043 : Directory " + folderFile.getName() + result);
        }
    }

    /**
     * Both values are read from the current configuration on every call.
     */
    private boolean shouldDeleteFileOnCompletion()
    {
        return Configuration.getCurrentConfigData().isDeleteProcessedFiles()
                && Configuration.getCurrentConfigData().getDelayUntilDeleteProcessedFiles() <= 0;
    }

    /**
     * Copies everything from the file "sourceName" to a file named "copyName". If that file already
     * exists the copy is named "copyName"(1) instead, or "copyName"(2) if that exists too, etc.
     * 
     * @param sourceName
     * @param copyName
     */
    private void copyFile(String sourceName, String copyName)
    {
        this.lastCopyFailed = true;
        InputStream source;
        try
        {
            source = new FileInputStream(sourceName);
        }
        catch (FileNotFoundException e)
        {
            log.error("E52016 : Cannot find file \"" + sourceName + "\".");
            return;
        }

        File file = new File(copyName);
        // The suffix is always applied to the original name. For example, if "a.txt" is taken,
        // "a(1).txt" is tried, then "a(2).txt".
        for (int i = 0; file.exists(); file = getNewFile(new File(copyName).getAbsolutePath(), ++i))
        {
            // Look for a name that is not taken
        }

        OutputStream copy;
        try
        {
            copy = new FileOutputStream(file);
        }
        catch (IOException e)
        {
            log.error("E52017 : Can't open output file \"" + copyName + "\".");
            return;
        }

        int byteCount = 0;
        try
        {
            // One byte is read and written per call. byteCount in the error log is the number of
            // bytes written before the failure.
            for (int data = source.read(); data >= 0; data = source.read())
            {
                copy.write(data);
                byteCount++;
            }
            source.close();
            copy.close();
            this.lastCopyFailed = false;
        }
        catch (Exception e)
        {
            log.error("E52018 : Error occured while copying.  " + byteCount + " bytes copied.");
            return;
        }
    }

    /**
     * Returns a File named after oldFileName with "(i)" added, in the format
     * "oldFileName(i).extension", or "oldFileName(i)" if there is no extension.
     */
    static File getNewFile(String oldFileName, int i)
    {
        StringBuilder newFileNameBuffer = new StringBuilder(oldFileName);
        // Only the last path segment is checked for a dot. For example, "/in.d/data" gives
        // "/in.d/data(1)", and "/in/a.b.txt" gives "/in/a.b(1).txt".
        if (oldFileName.substring(oldFileName.lastIndexOf(File.separator) + 1, oldFileName.length()).contains("."))
        {
            int lastDotIndex = oldFileName.lastIndexOf(".");
            newFileNameBuffer.insert(lastDotIndex, "(" + i + ")");
        }
        else
        {
            newFileNameBuffer.append("(").append(i).append(")");
        }
        return new File(newFileNameBuffer.toString());
    }

}
