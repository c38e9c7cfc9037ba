/*
 * Chooses which data file in a scan folder to process next, grouping data files under flag files.
 * A flag file is any name matching the given regex. Its data files are the other files whose name
 * starts with the flag file's name up to its last dot, followed by a dot and any extension. The
 * picker remembers the current flag file between calls and returns that flag file's oldest data
 * file by modification time. Once no data files are left, it deletes the flag file and selects the
 * oldest matching flag file instead. The returned file comes back on the next call unless the
 * caller moves or removes it.
 */
package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class FlagFilePicker implements IFilePicker
{

    private static final Logger log = LogManager.getLogger(FlagFilePicker.class);

    /**
     * The flag file whose data files are being handed out; it is null until one is selected, and
     * null again after that flag file is deleted.
     */
    private File                flagFileUnderProcess;

    public FlagFilePicker()
    {
        super();
    }

    @Override
    public File getNextDataFile(String scanFolderPath, String fileNameRegex)
    {
        if (this.flagFileUnderProcess != null)
        {
            File[] dataFiles = this.getDataFiles(scanFolderPath, this.flagFileUnderProcess);
            if (dataFiles != null)
            {
                // If there are FlagFile-related data files, return those
                return this.getEarliestCreatedFile(dataFiles);
            }
            else
            {
                // If there aren't any FlagFile-related data files, delete the FlagFile and look for
                // a new one
                if (this.flagFileUnderProcess.delete())
                {
                    log.info("I52014 : Flag File " + this.flagFileUnderProcess.getName() + " deleted successfully");
                }
                else
                {
                    log.error("E52078 : Flag File " + this.flagFileUnderProcess.getName() + " could not be deleted");
                }
                this.flagFileUnderProcess = null;
            }
        }

        File[] flagFiles = new File(scanFolderPath).listFiles(new FlagFileNameFilter(fileNameRegex));
        if (flagFiles != null && flagFiles.length != 0)
        {
            File earliestFlagFile = this.getEarliestCreatedFile(flagFiles);
            this.flagFileUnderProcess = earliestFlagFile;
            log.info("I52037 : Flag File selected " + this.flagFileUnderProcess.getName());
            File[] dataFiles = this.getDataFiles(scanFolderPath, earliestFlagFile);
            // A new flag file with no data files yields null here but stays selected, so the next
            // call deletes it and looks for another.
            return dataFiles == null ? null : this.getEarliestCreatedFile(dataFiles);
        }

        // No Flag Files found
        return null;
    }

    private File[] getDataFiles(String scanFolderPath, File flagFile)
    {
        String flagFileName = flagFile.getName();
        // For example, flag file batch.flg gives base name batch and regex batch\..*, which
        // matches batch.csv or batch.txt; the filter then drops batch.flg itself.
        String flagFileNameWithoutExtension = flagFileName.contains(".")
                ? flagFileName.substring(0, flagFileName.lastIndexOf('.'))
                : flagFileName;

        String dataFileNameRegex = flagFileNameWithoutExtension + "\\..*";
        File[] files = new File(scanFolderPath).listFiles(new DataFileNameFilter(dataFileNameRegex, flagFileName));
        return (files != null && files.length != 0) ? files : null;
    }

    private File getEarliestCreatedFile(File[] files)
    {
        // Callers pass only non-empty arrays. When modification times are equal, the file listed
        // first wins because the comparison is strict.
        File earliestCreatedFile = files[0];
        for (int i = 1; i < files.length; i++)
        {
            if (files[i].lastModified() < earliestCreatedFile.lastModified())
            {
                earliestCreatedFile = files[i];
            }
        }

        return earliestCreatedFile;
    }

    private static class FlagFileNameFilter implements FilenameFilter
    {

        private final String fileNameRegex;

        public FlagFileNameFilter(String fileNameRegex)
        {
            this.fileNameRegex = fileNameRegex;
        }

        @Override
        public boolean accept(File dir, String name)
        {
            return Pattern.matches(this.fileNameRegex, name);
        }

    }

    private class DataFileNameFilter implements FilenameFilter
    {

        private final String fileNameRegex;
        private final String flagFileName;

        public DataFileNameFilter(String fileNameRegex, String flagFileName)
        {
            this.fileNameRegex = fileNameRegex;
            this.flagFileName = flagFileName;
        }

        @Override
        public boolean accept(File dir, String name)
        {
            if (name.equals(this.flagFileName))
            {
                return false;
            }
            return Pattern.matches(this.fileNameRegex, name);
        }

    }

}
