package se.tortevio.textfileadaptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Downloads files from an ftp server and saves it in a local directory.
 *
 */
public class FtpFileDownloader
{

    private static final Logger log = LogManager.getLogger(FtpFileDownloader.class);

    private String              ftpHost;
    private int                 ftpPort;
    private String              ftpPortString;
    private String              ftpPath;

    /**
     * @param downloadDirectory
     *            Where to save the downloaded files.
     * @param fileNameRegex
     *            A regex that specifies which files that are downloaded
     * @param ftpServerDirectory
     *            Information about where to connect in order to download the files.
     * @param ftpUsername
     *            Username when logging in to the ftp server.
     * @param ftpPassword
     *            Password when logging in to the ftp server.
     * @return true if files were downloaded, false if connection failed or if no files were downloaded.
     */
    public boolean downloadFiles(
            String downloadDirectory,
            String fileNameRegex,
            String ftpServerDirectory,
            String ftpUsername,
            String ftpPassword,
            boolean useFlagFile)
    {
        try
        {
            URL url = new URL(ftpServerDirectory);
            this.ftpHost = url.getHost();
            // A port of -1 means the URL had none, and FTP.DEFAULT_PORT (21) is used.
            this.ftpPort = url.getPort() == -1 ? FTP.DEFAULT_PORT : url.getPort();
            this.ftpPortString = (Integer.valueOf(this.ftpPort)).toString();
            this.ftpPath = url.getPath();
        }
        catch (MalformedURLException e)
        {
            // The URL could not be parsed; the connection fields keep their previous values.
        }

        FTPClient ftpClient = new FTPClient();

        try
        {
            // Connecting and configuring ftp client
            if (!this.setupFTPClient(ftpClient, ftpUsername, ftpPassword))
            {
                // The finally block still logs out and disconnects on this return.
                return false;
            }

            // Listing and filtering files
            FTPFile[] ftpFiles = ftpClient.listFiles();
            List<FTPFile> filesToDownload = new ArrayList<>();
            for (FTPFile ftpFile : ftpFiles)
            {
                // The whole name must match the regex. With useFlagFile, these matches are treated
                // as flag files.
                if (ftpFile.isFile() && ftpFile.getName().matches(fileNameRegex))
                {
                    filesToDownload.add(ftpFile);
                }
            }

            // Filter out data files that does not have a Flag File on the FTP server
            int numDataFilesDownloaded = 0;
            if (useFlagFile)
            {
                // Data files are those sharing a flag file's base name. Each flag file's data files
                // are downloaded first, and the flag file is only downloaded once all of them were
                // downloaded and removed.
                List<FTPFile> flagFilesToDownload = filesToDownload;
                filesToDownload = new ArrayList<>();

                for (FTPFile ftpFlagFile : flagFilesToDownload)
                {
                    String flagFileName = ftpFlagFile.getName();
                    String flagFileNameWithoutExtension = flagFileName.contains(".")
                            ? flagFileName.substring(0, flagFileName.lastIndexOf('.'))
                            : flagFileName;

                    String dataFileNameRegex = flagFileNameWithoutExtension + "\\..*";
                    List<FTPFile> dataFilesToDownload = new ArrayList<>();
                    for (FTPFile ftpFile : ftpFiles)
                    {
                        if (ftpFile.isFile() && ftpFile.getName().matches(dataFileNameRegex))
                        {
                            // The same FTPFile instances from ftpFiles are compared, so a flag
                            // file is not also added as a data file.
                            if (!flagFilesToDownload.contains(ftpFile))
                            {
                                dataFilesToDownload.add(ftpFile);
                            }
                        }
                    }

                    int numFlagDataFilesDownloaded =
                            this.downloadFiles(ftpClient, downloadDirectory, dataFilesToDownload);
                    numDataFilesDownloaded += numFlagDataFilesDownloaded;
                    if (numFlagDataFilesDownloaded == dataFilesToDownload.size())
                    {
                        filesToDownload.add(ftpFlagFile);
                    }
                }
            }

            // Downloading files and updating amount of files downloaded
            int numFilesDownloaded = numDataFilesDownloaded
                    + this.downloadFiles(ftpClient, downloadDirectory, filesToDownload);
            // This is true only if at least one file was both downloaded and removed from the
            // server.
            return numFilesDownloaded != 0;

        }
        catch (IOException e)
        {
            // IOExceptions from connecting, listing or transferring are reported only as false.
            return false;
        }
        finally
        {
            try
            {
                ftpClient.logout();
                ftpClient.disconnect();
            }
            catch (Exception e)
            {
                // Trying to close the connection. Nothing more to do if something goes wrong here.
            }
        }
    }

    private int downloadFiles(FTPClient ftpClient, String downloadDirectory, List<FTPFile> filesToDownload)
            throws IOException
    {
        int numFilesDownloaded = 0;

        // Binary mode transfers bytes unchanged, with no line-end conversion.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        for (FTPFile ftpFile : filesToDownload)
        {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // Server names become local file names. Only a bare name is accepted, so every file is
            // written directly inside downloadDirectory.
            if (!isPlainFileName(ftpFile.getName()))
            {
                log.warn("W52083 : Failed to download file '"
                        + ftpFile.getName() + "' from " + this.ftpHost + ":"
                        + this.ftpPortString + this.ftpPath);
                continue;
            }
            File downloadedFile = new File(downloadDirectory, ftpFile.getName());
            // An existing local file with the same name is overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile);

            boolean downloadSucceeded;
            try
            {
                downloadSucceeded = ftpClient.retrieveFile(ftpFile.getName(), fileOutputStream);
            }
            catch (IOException e)
            {
                fileOutputStream.close();
                downloadedFile.delete();
                throw e;
            }
            fileOutputStream.close();

            if (downloadSucceeded)
            {
                // If removal from the server fails, the local copy is deleted. The file is then
                // fetched again on a later run rather than processed twice.
                if (ftpClient.deleteFile(ftpFile.getName()))
                {
                    // File downloaded successfully
                    numFilesDownloaded++;
                    log.info("I52081 : FTP file '" + ftpFile.getName() + "' was successfully downloaded and removed");
                }
                else
                {
                    // File downloaded successfully, but not deleted
                    downloadedFile.delete();
                    log.warn("W52082 : FTP file '"
                            + ftpFile.getName()
                            + "' was successfully download, but failed to be removed from the server ("
                            + this.ftpHost + ":" + this.ftpPortString + this.ftpPath
                            + ")");
                }
            }
            else
            {
                // Failed to download
                downloadedFile.delete();
                log.warn("W52083 : Failed to download file '"
                        + ftpFile.getName() + "' from " + this.ftpHost + ":"
                        + this.ftpPortString + this.ftpPath);
            }
        }

        return numFilesDownloaded;
    }

    /**
     * For example, "a.txt" is accepted, while "../a.txt", "dir/a.txt", "", "." and ".." are
     * rejected.
     */
    private static boolean isPlainFileName(String name)
    {
        return name != null
                && !name.isEmpty()
                && !name.equals(".")
                && !name.equals("..")
                && new File(name).getName().equals(name);
    }

    private boolean setupFTPClient(FTPClient ftpClient, String username, String password) throws IOException
    {
        // The connect timeout is 10000 ms, which is 10 seconds.
        ftpClient.setConnectTimeout(10000);
        ftpClient.connect(this.ftpHost, this.ftpPort);
        // Passive mode makes the client open the data connections.
        ftpClient.enterLocalPassiveMode();

        if (!ftpClient.login(username, password))
        {
            log.warn("W52079 : FTP login failed at '" + this.ftpHost + ":" + this.ftpPortString + "'");
            return false;
        }

        if (!ftpClient.changeWorkingDirectory(this.ftpPath))
        {
            log.warn("W52080 : FTP directory '" + this.ftpPath + "' was not found at '"
                    + this.ftpHost + ":" + this.ftpPortString + "'");
            return false;
        }

        return true;
    }
}
