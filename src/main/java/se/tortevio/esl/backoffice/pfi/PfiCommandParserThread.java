/*
 * Runs a background loop that takes PFI message files one at a time. It reads the single command
 * line each file must hold and turns it into a saved back-office command whose data file is parsed
 * and then queued for processing. There are two line formats: a six-field PICKLIST form, and a
 * five-field form that picks a command type by keyword. Syntax and parse errors produce an
 * error-code result file instead of a command. A message file that was opened is deleted
 * afterwards.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.backoffice.picklist.PickListDataFileParser;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiRefresh;

/**
 * Created as a Spring bean; the loop ends when preDestroy interrupts the thread.
 */
@Component("PfiCommandParserThread")
public class PfiCommandParserThread extends Thread {
    private final static Logger log = LogManager.getLogger(PfiCommandParserThread.class);

    @Autowired
    private PfiMessageFileService pfiMessageFileService;
    @Autowired
    private PfiConfigurationService pfiConfigurationService;
    @Autowired
    private BackOfficeServiceInternal backOfficeService;
    @Autowired
    private PfiDataFileParser pfiDataFileParser;
    @Autowired
    private PickListDataFileParser pickListDataFileParser;
    @Autowired
    private PfiResultFileWriter pfiResultFileWriter;

    /**
     * Only checks that the PICKLIST pickup time parses with this pattern. The parsed value is
     * discarded and the original string is passed on.
     */
    private final static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PfiCommandParserThread() {
        super("PfiCommandParser");
        // Priority 2 is below Thread.NORM_PRIORITY (5), so parsing runs at a lower priority than
        // normal threads.
        setPriority(2);
    }

    @Override
    public void run() {
        // Only an InterruptedException from takeNext ends the loop; any other exception is logged
        // and the next file is taken.
        while (true) {
            try {
                Path messageFile = pfiMessageFileService.takeNext();
                parseFile(messageFile);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // Log unhandled exceptions and continue
                log.error("L52680 : General PFI error.", e);
            }
        }
    }

    void parseFile(Path messageFile) {
        log.info("L52619 : Parsing message file: " + messageFile.toString());
        File file = messageFile.toFile();
        // Paths that are unreadable or not regular files are skipped without being deleted,
        // because this return comes before the try whose finally deletes.
        if (!file.canRead() || !file.isFile()) {
            return;
        }

        // Configuration is reloaded for every file, so the values read below, such as the default
        // result path, come from a fresh load.
        pfiConfigurationService.loadConfiguration();

        // Wait a bit before reading the file
        try {
            sleep(500);
        } catch (InterruptedException e) {
            // OK
        }

        // The BOM stream strips a leading UTF-8 or UTF-16 byte order mark; the configuration
        // service chooses the charset from these streams.
        try (FileInputStream fis = new FileInputStream(file);
             BOMInputStream bis = new BOMInputStream(fis, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE);
             BufferedReader reader = new BufferedReader(new InputStreamReader(bis, pfiConfigurationService.getCharset(bis, fis)))) {
            List<String> rows = new ArrayList<>();
            for (
                    String line = reader.readLine();
                    line != null;
                    line = reader.readLine())

            {
                // Blank and whitespace-only lines are ignored, so trailing empty lines do not
                // break the one-line rule.
                if (line.trim().length() > 0) {
                    rows.add(line);
                }
            }

            // Exactly one non-blank line is valid. Zero or several lines produce SYNTAX_ERROR at
            // the configured default path, because no result path could be read from the message.
            if (rows.size() == 1) {
                parseCommandFile(messageFile, rows.get(0));
            } else {
                pfiResultFileWriter.writeResultFile(pfiConfigurationService.getResultFilePath(), PfiErrorCode.SYNTAX_ERROR);
            }
        } catch (IOException ex) {
            // The finally below still deletes the message file after an IOException.
            log.error("L52620 : Failed to open message file.", ex);
        } finally {
            // Always delete the message file once it has been handled
            file.delete();
        }
    }

    @PreDestroy
    public void preDestroy() throws IOException {
        // run treats the resulting InterruptedException from takeNext as the signal to stop.
        interrupt();
    }

    /**
     * Errors go to the result path named in the message when one could be read; only a line with
     * the wrong field count uses the configured default path.
     */
    private void parseCommandFile(Path messageFile, String commandLine) {
        log.debug("L52621 : PFI command line: " + commandLine);
        String resultFilePath = pfiConfigurationService.getResultFilePath();
        // String.split drops trailing empty fields, so "UPDATE,S,,in.dat," gives four parts and is
        // a syntax error, while "UPDATE,S,x,in.dat,out.res" gives five. PICKLIST is compared
        // untrimmed and case-sensitively, so a six-field line starting " PICKLIST" fails the
        // length-5 check and is a syntax error.
        String[] parts = commandLine.split(",");
        BackOfficeCommand backOfficeCommand = null;
        String dataPath = null;
        if ((parts.length == 6) && ("PICKLIST".equals(parts[0]))) {
            // Format should be 'PICKLIST' , 'Order no' , 'Pick up time' , 'Input Data File' , 'Log File' , 'Output File'
            try {
                String orderNumber = StringUtils.trim(parts[1]);
                String pickUpTime = StringUtils.trim(parts[2]);
                dataPath = StringUtils.trim(parts[3]);
                // In the PICKLIST form, the field at index 4, which the format comment calls the
                // log file, serves as the result path.
                resultFilePath = StringUtils.trim(parts[4]);
                String outputFilePath = StringUtils.trim(parts[5]);

                // Verify pickup time
                try {
                    // This check runs before anything is saved, so a bad pickup time leaves no
                    // stored command.
                    isoDateFormat.parse(pickUpTime);
                } catch (ParseException parseException) {
                    throw new PfiException(PfiErrorCode.INCORRECT_DATE_FORMAT, "Incorrect date format in " + messageFile.toString());
                }

                // A missing or unreadable data file is recorded with size 0 rather than rejected
                // here.
                long dataFileSize = 0;
                File file = new File(dataPath);
                if (file.exists() && file.canRead()) {
                    dataFileSize = file.length();
                }

                // Save the BackofficeCommand before parsing the data file
                backOfficeCommand = new BackOfficeCommand(dataPath, "picklist:" + resultFilePath, outputFilePath, messageFile.toString(), dataFileSize, BackOfficeCommandSource.PFI);
                // The command is saved before parsing. If parsing throws, the saved command
                // remains but is never queued.
                backOfficeService.save(backOfficeCommand);

                // Parse the file.
                pickListDataFileParser.parseFile(dataPath, orderNumber, pickUpTime, backOfficeCommand);
            } catch (PfiException ex) {
                pfiResultFileWriter.writeResultFile(StringUtils.trim(parts[4]), ex.getPfiErrorCode());
                return;
            }

        } else if (parts.length != 5) {
            pfiResultFileWriter.writeResultFile(resultFilePath, PfiErrorCode.SYNTAX_ERROR);
            return;
        } else {
            try {
                // Parse command
                String command = StringUtils.trim(parts[0]);
                String sign = StringUtils.trim(parts[1]);
                // parts[2] is never read in the five-field form.
                dataPath = StringUtils.trim(parts[3]);
                String resultPath = StringUtils.trim(parts[4]);

                backOfficeCommand = createBackofficeUpdate(command, sign, dataPath, resultPath, messageFile.toString());

            } catch (PfiException pfiException) {
                pfiResultFileWriter.writeResultFile(StringUtils.trim(parts[4]), pfiException.getPfiErrorCode());
                return;
            }
        }

        // Reached only when a command was built without a PfiException; the data file is then
        // deleted only if deleteDataFileOption is set.
        backOfficeService.queueUpdate(backOfficeCommand);
        if (pfiConfigurationService.deleteDataFileOption) {
            new File(dataPath).delete();
        }
    }

    private BackOfficeCommand createBackofficeUpdate(String command, String sign, String dataPath, String resultPath, String messageFilePath) throws PfiException {
        BackOfficeCommand backofficeUpdate;
        // Keywords must match exactly after trimming, including case; anything else gives
        // UNKNOWN_PFI_MESSAGE.
        switch (command) {
            case "UPDATE":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.UPDATE);
                break;
            case "TARGETLINK":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.TARGETLINK);
                break;
            case "PRINT":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.PRINT);
                break;
            case "REFRESH":
                // REFRESH never reads the data file; its only entry is built from the sign field.
                backofficeUpdate = createRefreshCommand(sign, dataPath, resultPath, messageFilePath);
                break;
            case "SETGLOBAL":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.SETGLOBAL);
                break;
            case "DELETE":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.DELETE);
                break;
            case "ESLUPDATE":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.ESLUPDATE);
                break;
            case "LINKUPDATE":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.LINKUPDATE);
                break;
            case "LED":
                backofficeUpdate = createBackofficeCommand(sign, dataPath, resultPath, messageFilePath, PfiCommandType.LED);
                break;
            default:
                throw new PfiException(PfiErrorCode.UNKNOWN_PFI_MESSAGE, "Unknown PFI command " + command);
        }

        return backofficeUpdate;
    }

    private BackOfficeCommand createBackofficeCommand(String sign, String dataPath, String resultPath, String messageFilePath, PfiCommandType commandType) throws PfiException {
        BackOfficeCommand backofficeUpdate = getPfiResultBackofficeCommand(dataPath, resultPath, messageFilePath);
        // The instance returned by save, not the one built above, is the one passed to the parser
        // and returned.
        backofficeUpdate = backOfficeService.save(backofficeUpdate);

        pfiDataFileParser.parseFile(dataPath, sign, backofficeUpdate, commandType);

        return backofficeUpdate;
    }

    private BackOfficeCommand createRefreshCommand(String sign, String dataPath, String resultPath, String messageFilePath) {
        BackOfficeCommand backofficeUpdate = getPfiResultBackofficeCommand(dataPath, resultPath, messageFilePath);
        // Entries are attached before save so they are stored together with the command.
        backofficeUpdate.setEntries(Arrays.asList(new BackOfficePfiRefresh(sign)));
        backofficeUpdate = backOfficeService.save(backofficeUpdate);
        return backofficeUpdate;
    }

    /**
     * Builds the unsaved command for the five-field form. The result path gets a "pfi:" prefix,
     * where PICKLIST uses "picklist:", and the size is 0 when the data file cannot be read.
     */
    private BackOfficeCommand getPfiResultBackofficeCommand(String dataPath, String resultPath, String messageFilePath) {
        long dataFileSize = 0;
        File file = new File(dataPath);
        if (file.exists() && file.canRead()) {
            dataFileSize = file.length();
        }
        return new BackOfficeCommand(dataPath, "pfi:" + resultPath, messageFilePath, dataFileSize, BackOfficeCommandSource.PFI);
    }
}
