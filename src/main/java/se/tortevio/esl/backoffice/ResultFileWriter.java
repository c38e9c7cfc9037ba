/*
 * Writes PFI result files for back-office commands. The short form writes only an error code line.
 * The full form counts the command's entries and publishes that count, the start time and an
 * in-progress flag through the server status service. It then reads entry IDs from
 * backoffice_command_entry in ascending ID order, loads each entry and hands it to the subclass's
 * writeRow. If the target file cannot be opened or written, it retries once at the configured
 * default result path, and that file starts with an error row.
 */
package se.tortevio.esl.backoffice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.backoffice.pfi.PfiErrorCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

/**
 * Subclasses decide the row layout through the two writeRow methods. This class owns file
 * creation, the fallback path and status reporting.
 */
public abstract class ResultFileWriter {
    private final static Logger log = LogManager.getLogger(ResultFileWriter.class);

    @Autowired
    protected BackOfficeCommandEntryService backOfficeCommandEntryService;
    @Autowired
    protected ServerStatusServiceInternal serverStatusService;
    @Autowired
    protected PfiConfigurationService pfiConfigurationService;
    @Autowired
    protected DateTimeService dateTimeService;
    @Autowired
    protected DataSource dataSource;
    /**
     * Supplies the encoding (PFI_ENCODING_TYPE) for full result files; the error-code-only form
     * uses FileWriter's default encoding instead.
     */
    @Autowired
    private SystemParameterInternal systemParameter;

    /**
     * Carries the code for a leading error row; in this class it is only created with
     * RESULT_FILE_AT_DEFAULT_LOCATION for the fallback file.
     */
    @AllArgsConstructor
    public static class ErrorRow {
        public PfiErrorCode errorCode;
    }

    /**
     * Overwrites the file with just the error code followed by CRLF. Unlike the full form it
     * neither creates parent directories nor falls back to the default path, and an IOException is
     * only logged.
     */
    public void writeResultFile(String resultFilePath, PfiErrorCode pfiErrorCode) {
        log.info("L52622 : Invalid PFI message file. Error code: " + pfiErrorCode.getErrorCode() + " " + pfiErrorCode.name());
        try (Writer writer = new FileWriter(resultFilePath)) {
            writer.write(pfiErrorCode.getErrorCode());
            writer.write("\r\n");
            writer.flush();
        } catch (IOException e) {
            log.error("L52623 : Failed to write result file.", e);
        }
    }

    /**
     * No error row is passed here, and any PfiException that escapes, including the UNKNOWN_ERROR
     * raised when the fallback also throws, is logged rather than passed to the caller.
     */
    public void writeResultFile(String resultFilePath, BackOfficeCommand backOfficeCommand) {
        try {
            writeResultFile(resultFilePath, backOfficeCommand, null);
        } catch (PfiException e) {
            log.error("L52688 : Failed to write result file.", e);
        }
        log.info("L52803 : Result file written. {}", resultFilePath);
    }

    private void writeResultFile(String resultFilePath, BackOfficeCommand backOfficeCommand, ErrorRow errorRow) throws PfiException {
        log.debug("L52686 : Writing PFI result file: " + resultFilePath);
        File resultFile = new File(resultFilePath);
        File parentDir = resultFile.getParentFile();
        // Missing parent directories are created first so a result path under a new folder can
        // still be opened.
        if (parentDir != null) {
            parentDir.mkdirs();
        }

        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultFile), systemParameter.getString(SystemParameters.PFI_ENCODING_TYPE)))) {
            // When present, the error row always comes before any entry rows.
            if (errorRow != null) {
                writeRow(backOfficeCommand, errorRow, writer);
            }

            // Retrieve the number of rows to write to the result file.
            Page<BackOfficeCommandEntry> page = backOfficeCommandEntryService.getByBackOfficeCommand(backOfficeCommand, new PageRequest(0,1));
            // A page of size 1 is enough because only getTotalElements is used, as the expected
            // row count for progress reporting.
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULTFILE_ENTRIES, page.getTotalElements());

            // Mark that a result file is now being written.
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULT_IN_PROGRESS, true);

            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULTFILE_PROCESS_START_TIME, dateTimeService.getCurrentTimeMillis());

            // Counts the rows handled so far; when it equals RESULTFILE_ENTRIES (for example 3 of
            // 3), every entry counted at the start has been reached.
            long progress = 0;

            // Read the rows in chunks using a server side cursor.
            try (Connection connection = dataSource.getConnection()) {
                try (Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                    statement.setFetchSize(Integer.MIN_VALUE);
                    // Only IDs are selected, and each entry is then loaded individually through
                    // the service in ascending ID order.
                    try (ResultSet rs = statement.executeQuery("SELECT ID FROM backoffice_command_entry WHERE BACKOFFICE_COMMAND_ID=" + backOfficeCommand.getId() + " ORDER BY ID")) {
                        while (rs.next()) {
                            long id = rs.getLong(1);
                            BackOfficeCommandEntry entry = backOfficeCommandEntryService.find(id);

                            // Progress is published before the row is written, so a row whose
                            // writeRow throws has already been counted.
                            progress++;
                            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULTFILE_PROGRESS, progress);

                            writeRow(entry, writer);
                        }
                    }
                }
            } catch (SQLException e) {
                // An SQL failure is only logged, so the file keeps whatever rows were already
                // written and no fallback is tried.
                log.error("L44643 : SQL exception while creating result file.", e);
            }

        } catch (IOException e) {
            // An IOException from opening the file or from writeRow switches to the default
            // location; writeDefaultResultFile explains why this goes at most one level deep.
            log.warn("L52699 : Failed to write result file. Using default location instead.");
            try {
                writeDefaultResultFile(resultFilePath, backOfficeCommand);
            } catch (IOException | PfiException ex) {
                // Raised only when the fallback attempt itself throws; the original IOException is
                // not attached.
                throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unable to write result file");
            }
        } catch (PfiException e) {
            // Losing error
            log.error("L52700 : Error when writing result file.", e);
        } finally {
            // Cleared on every exit path, including exceptions; a nested fallback call clears it
            // before this outer call does.
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.RESULT_IN_PROGRESS, false);
        }
    }

    private void writeDefaultResultFile(String oldResultFilePath, BackOfficeCommand backOfficeCommand) throws IOException, PfiException {
        String resultFilePath = pfiConfigurationService.getResultFilePath();
        // If the default path is the one that just failed, nothing is written. This also ends the
        // nested call's own fallback, so a failing default path stops after one extra attempt,
        // with no file and no exception.
        if (resultFilePath.equals(oldResultFilePath)) {
            return;
        }

        // The fallback file starts with a RESULT_FILE_AT_DEFAULT_LOCATION row and is followed by
        // the normal entry rows.
        writeResultFile(resultFilePath, backOfficeCommand, new ErrorRow(PfiErrorCode.RESULT_FILE_AT_DEFAULT_LOCATION));
    }

    /**
     * Write an entry row.
     *
     * @param entry  The entry.
     * @param writer The writer.
     * @throws IOException
     */
    protected abstract void writeRow(BackOfficeCommandEntry entry, Writer writer) throws IOException, PfiException;

    /**
     * Write an error row.
     *
     * @param backOfficeCommand The backoffice command.
     * @param errorRow          The error row.
     * @param writer            The writer.
     * @throws IOException
     * @throws PfiException
     */
    protected abstract void writeRow(BackOfficeCommand backOfficeCommand, ErrorRow errorRow, Writer writer) throws IOException, PfiException;

    /**
     * Extract the item Id that shall be written to the result file.
     *
     * @param entry The entry
     * @return The item Id
     * @throws PfiException
     */
    protected String getItemId(BackOfficeCommandEntry entry) throws PfiException {
        // This check comes first, so an entry implementing PfiResultFileCompatible uses that item
        // ID even if it is also one of the other types. The ID is right-aligned to 19 characters:
        // "12345" becomes 14 spaces plus "12345". leftPad does not shorten longer IDs.
        if (entry instanceof PfiResultFileCompatible) {
            return StringUtils.leftPad(((PfiResultFileCompatible) entry).getItemId(), 19, ' ');
        } else if (entry instanceof BackOfficeItemUpdate) {
            return StringUtils.leftPad(((BackOfficeItemUpdate) entry).getItemId(), 19, ' ');
        } else if (entry instanceof BackOfficeItemCommand) {
            // BackOfficeItemCommand IDs are written unpadded.
            return ((BackOfficeItemCommand) entry).getItemId();
        }
        // Any other entry type ends in UNKNOWN_ERROR, which the result-file writer's PfiException
        // handler logs.
        log.error("L52701 : Unsupported command entry: " + entry.getClass().getSimpleName());
        throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unknown command entry.");
    }
}
