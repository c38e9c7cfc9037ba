/*
 * Turns a PFI data file into back-office command entries that are stored through the back-office
 * service. parseFile reads the file line by line in a charset chosen by the configuration service,
 * splits each line into space-separated tokens and comma-ended records, and hands each record to
 * parseRow. It then passes batches of rows to saveRows, which maps each row to the entry type that
 * matches the command type. The file name, size, start time and progress go to the server status
 * service while reading. The property numbers for model, barcode and action are loaded at the
 * start of each parseFile call and read later by saveRows and its helpers.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiError;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiEslUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiItemDelete;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiItemUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLed;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLink;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiLinkUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiPrint;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiSetGlobal;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiUnlink;

/**
 * Package-private Spring service; its single instance keeps the delimiter and the three property
 * numbers as fields shared by every parse.
 */
@Service("PfiDataFileParser")
class PfiDataFileParser {

    private static final Logger log = LogManager.getLogger(PfiDataFileParser.class);

    @Autowired
    private PfiConfigurationService pfiConfigurationService;

    @Autowired
    private BackOfficeServiceInternal backOfficeService;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    @Autowired
    private DateTimeService dateTimeService;

    // Item Property value delimiter
    private char delimiter;
    /**
     * These three fields stay null until parseFile fills them, so isLink, isUnLink, getBarcode and
     * getModel only give useful results for rows saved during a parse.
     */
    private Integer plActionNumber;
    private Integer plBarcodeNumber;
    private Integer modelNumber;

    @PostConstruct
    public void init() {
        // Only the first character of the trimmed configured delimiter is used, so a setting of "
        // -x" gives '-'. A blank setting makes charAt throw, and the bean then fails to
        // initialise.
        delimiter = pfiConfigurationService.getItemPropertyValueDelimeter().trim().charAt(0);
    }

    /**
     * Reads the rows from the file specified in dataPath and creates BackOfficeCommand entries
     * 
     * @param dataPath The path to the file which will be read
     * @param sign The sign of the item records, this one must be present on the first pos of every record or they will get ERROR_SIGNATURE_MISMATCH
     * @param backofficeUpdate The BackOfficeCommand object to which every command entry should be attached
     * @param commandType The PfiCommandType of the update
     * @throws PfiException if the file itself could not be read or if it is empty or has syntax error
     */
    public void parseFile(String dataPath, String sign, BackOfficeCommand backofficeUpdate, PfiCommandType commandType)
            throws PfiException {

        File file = new File(dataPath);

        // A missing path, a directory or an unreadable file skips all status updates and ends in
        // the UNABLE_TO_OPEN_DATA_FILE exception at the bottom.
        if (file.isFile() && file.canRead()) {
            long fileSize = file.length();

            // Status is set before reading so that the name, size and start time are visible while
            // the file is processed. The in-progress flag is cleared in the finally block whatever
            // the outcome.
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_NAME,
                    file.toPath().getFileName().toString());
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_SIZE, fileSize);
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, true);
            serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROCESS_START_TIME,
                    dateTimeService.getCurrentTimeMillis());

            // totalRows counts every saved row, error rows included, and decides at the end
            // between success, syntax error and empty file.
            List<PfiRow> rows = new ArrayList<>();
            int totalRows = 0;

            // Resolved once per file, before any row is saved, because saveRows looks up the
            // model, barcode and action values by these numbers.
            modelNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.MODEL).getNumber();
            plBarcodeNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.PL_ID).getNumber();
            plActionNumber = itemPropertyService.getProperty(SystemDefinedItemProperty.PL_ACTION).getNumber();

            try (FileInputStream fis = new FileInputStream(file);
                    BOMInputStream bis = new BOMInputStream(fis, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE,
                            ByteOrderMark.UTF_16LE)) {

                // getCharset reads ahead on bis and moves the file channel, so the reader must be
                // built after this call and must read through bis.
                Charset c = pfiConfigurationService.getCharset(bis, fis);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(bis, c))) {

                    // progress is only an estimate for the status display. Each line adds its
                    // encoded length plus two bytes for a CRLF ending, so a 10-byte line adds 12,
                    // and the value is set to the exact file size once reading ends.
                    long progress = 0L;
                    String line;
                    while ((line = reader.readLine()) != null) {

                        progress += line.getBytes(c).length + 2;
                        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, progress);

                        line = line.trim();

                        // tokens, sb and quoted are created anew for every line, so a record and a
                        // quoted value must both end on the line where they start.
                        List<String> tokens = new ArrayList<>();
                        StringBuilder sb = new StringBuilder();
                        boolean quoted = false;
                        for (char c1 : line.toCharArray()) {
                            // Outside a quoted value a space ends the current token; runs of
                            // spaces give no empty tokens because an empty builder is not added.
                            if (!quoted && c1 == ' ') {
                                if (sb.length() > 0) {
                                    tokens.add(sb.toString());
                                    sb = new StringBuilder();
                                }
                            } else {
                                // Property value delimiter
                                if (c1 == delimiter) {
                                    // The delimiter toggles quoted mode and is still appended
                                    // below, so the token keeps both delimiters, which parseRow
                                    // checks and strips. Inside quotes, spaces and commas are kept
                                    // as text.
                                    quoted = !quoted;
                                }
                                // An unquoted comma closes a record. With delimiter '-', "S 12 4 0
                                // -red box-," yields the tokens S, 12, 4, 0 and "-red box-", which
                                // become one row. Several records may share one line.
                                if (!quoted && c1 == ',') {
                                    if (!sb.toString().equals("")) {
                                        tokens.add(sb.toString());
                                    }
                                    // parseRow returns a row carrying an error code for bad input,
                                    // so a bad record is saved as an error entry instead of
                                    // stopping the file.
                                    rows.add(parseRow(sign, tokens));
                                    tokens.clear();
                                    sb = new StringBuilder();
                                } else {
                                    sb.append(c1);
                                }
                            }
                        }

                        // Tokens left without a closing ',' make an invalid record
                        if (tokens.size() > 0) {
                            // The row gets the expected sign and an empty item id, since the
                            // unfinished tokens are not parsed.
                            rows.add(new PfiRow(sign, "", Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR));
                        }

                        // The check runs once per line, so a batch holds at least 1001 rows and
                        // may hold more when the last line had several records.
                        if (rows.size() > 1000) {
                            saveRows(rows, backofficeUpdate, commandType);
                            totalRows += rows.size();
                            rows.clear();
                        }
                    }
                    // Forces the progress to the full size, since the per-line estimate can fall
                    // short or overshoot.
                    progress = fileSize;
                    serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, progress);

                    // Saves the last partial batch, which is the only batch for files of up to
                    // 1001 rows.
                    if (rows.size() > 0) {
                        saveRows(rows, backofficeUpdate, commandType);
                        totalRows += rows.size();
                    }

                    // A non-empty file that gave no rows, such as one with no unquoted comma,
                    // counts as a syntax error rather than as empty.
                    if (fileSize > 0L && totalRows == 0) {
                        throw new PfiException(PfiErrorCode.SYNTAX_ERROR, "Syntax error in datafile: " + dataPath);
                    }

                    // Reached only for a zero-length file, since the previous check already
                    // handled every other file without rows.
                    if (totalRows == 0) {
                        throw new PfiException(PfiErrorCode.EMPTY_DATAFILE, "Empty datafile: " + dataPath);
                    }
                }

            } catch (IOException ex) {
                // Any I/O failure while opening or reading is logged with its cause and reported
                // with the same code as a file that cannot be opened.
                log.error("L45451 : Exception when reading PFI file.", ex);
                throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to read file: " + dataPath);
            } finally {
                serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
            }
        } else {
            throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to open file: " + dataPath);
        }
    }

    /**
     * Parses a line of pfi records and builds an PfiRow
     * @param messageSign The sign every record must start with
     * @param tokens The tokens representing 1 record
     * @return PfiRow with the properties of the line
     */
    private PfiRow parseRow(String messageSign, List<String> tokens) {
        // A record needs at least a sign and an item id; with fewer tokens the row takes the
        // expected sign and an empty item id.
        if (tokens.size() < 2) {
            return new PfiRow(messageSign, "", Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
        }

        Iterator<String> it = tokens.iterator();
        String sign = it.next();
        String itemId = it.next();

        // A mismatched record keeps its own sign and item id, so the error entry shows what the
        // file held.
        if (!sign.equals(messageSign)) {
            return new PfiRow(sign, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SIGNATURE_MISMATCH);
        }

        // Item ids over 255 characters are cut to 255, and the row is flagged ERROR_TRUNCATED with
        // no properties.
        if (itemId.length() > 255) {
            return new PfiRow(sign, itemId.substring(0, 255), Collections.EMPTY_MAP, ResultCode.ERROR_TRUNCATED);
        }

        // The rest is read in groups: property number, one token, then the delimited value. A
        // repeated property number overwrites the earlier value.
        Map<Integer, String> properties = new HashMap<Integer, String>();
        while (it.hasNext()) {
            String pfiNumber = it.next();
            // A number with nothing after it makes the whole record a syntax error and drops the
            // properties already collected.
            if (!it.hasNext()) {
                return new PfiRow(sign, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
            } else {
                // The token after the property number is read and discarded; its content is never
                // checked.
                it.next();
                // When a number and the discarded token are the last tokens, nothing is added for
                // that group, and the loop ends with the properties gathered so far.
                if (it.hasNext()) {
                    String value = it.next();
                    // If the value doesn't start and end with the property value delimiter it is not valid
                    if (value.charAt(0) == delimiter && value.charAt(value.length() - 1) == delimiter) {
                        // Removes the entry delimiters
                        value = value.substring(1, value.length() - 1);
                        Integer num;
                        try {
                            // The number is parsed only after the value passed its delimiter
                            // check; a token such as "4a" makes the row a syntax error.
                            num = Integer.parseInt(pfiNumber);
                        } catch (NumberFormatException e) {
                            return new PfiRow(sign, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
                        }
                        properties.put(num, value);
                    } else {
                        return new PfiRow(sign, itemId, Collections.EMPTY_MAP, ResultCode.ERROR_SYNTAX_ERROR);
                    }
                }
            }
        }

        // A null error code marks a valid row; saveRows passes it on unchanged to the entry.
        return new PfiRow(sign, itemId, properties, null);
    }

    /**
     * Creates BackOfficeCommandEntries from the rows and saves to DB
     * @param rows The rows which will be converted to the proper type
     * @param backOfficeCommand The BackOfficeCommand to which they are related
     * @param commandType the PfiCommandType of the backOfficeCommand 
     */
    private void saveRows(List<PfiRow> rows, BackOfficeCommand backOfficeCommand, PfiCommandType commandType) {
        // Entries are collected for the whole batch and saved with one call at the end.
        List<BackOfficeCommandEntry> commandEntries = new ArrayList<>(rows.size());

        for (PfiRow pfiRow : rows) {
            BackOfficeCommandEntry backOfficeCommandEntry;
            List<BackOfficePropertyUpdate> propertyUpdates = new ArrayList<BackOfficePropertyUpdate>();
            // Error rows carry an empty map, so they get no property updates.
            if (pfiRow.getProperties() != null) {
                for (Map.Entry<Integer, String> e : pfiRow.getProperties().entrySet()) {
                    propertyUpdates.add(new BackOfficeNumberedPropertyUpdate(e.getKey(), e.getValue()));
                }
            }
            switch (commandType) {
            case UPDATE:
                backOfficeCommandEntry = new BackOfficePfiItemUpdate(pfiRow.getSign(), pfiRow.getItemId(),
                        propertyUpdates, pfiRow.getErrorCode());
                break;
            case TARGETLINK:
                // The action property decides the entry type: "N" builds a link with barcode and
                // model, and "D" builds an unlink with barcode. Any other or missing action gives
                // an error entry with the row's own error code, or ERROR_SYNTAX_ERROR for a row
                // that parsed cleanly.
                if (isLink(pfiRow)) {
                    String barcode = getBarcode(pfiRow);
                    String model = getModel(pfiRow);
                    backOfficeCommandEntry = new BackOfficePfiLink(pfiRow.getSign(), pfiRow.getItemId(), barcode, model,
                            propertyUpdates, pfiRow.getErrorCode());

                } else if (isUnLink(pfiRow)) {
                    String barcode = getBarcode(pfiRow);
                    backOfficeCommandEntry = new BackOfficePfiUnlink(pfiRow.getSign(), pfiRow.getItemId(), barcode,
                            propertyUpdates, pfiRow.getErrorCode());
                } else if (pfiRow.getErrorCode() != null) {
                    backOfficeCommandEntry = new BackOfficePfiError(pfiRow.getSign(), pfiRow.getItemId(),
                            pfiRow.getErrorCode());
                } else {
                    backOfficeCommandEntry = new BackOfficePfiError(pfiRow.getSign(), pfiRow.getItemId(),
                            ResultCode.ERROR_SYNTAX_ERROR);
                }
                break;
            case SETGLOBAL:
                // Only the sign and the properties are used; the row's item id is not passed on.
                backOfficeCommandEntry = new BackOfficePfiSetGlobal(pfiRow.getSign(), propertyUpdates,
                        pfiRow.getErrorCode());
                break;
            case ESLUPDATE:
                // Addresses a label by the value of the PL_ID property instead of the item id; the
                // barcode is null when the row lacks that property.
                String barcode = getBarcode(pfiRow);
                backOfficeCommandEntry = new BackOfficePfiEslUpdate(pfiRow.getSign(), barcode, propertyUpdates,
                        pfiRow.getErrorCode());
                break;
            case LINKUPDATE:
                barcode = getBarcode(pfiRow);
                backOfficeCommandEntry = new BackOfficePfiLinkUpdate(pfiRow.getSign(), pfiRow.getItemId(), barcode,
                        propertyUpdates, pfiRow.getErrorCode());
                break;
            case DELETE:
                backOfficeCommandEntry = new BackOfficePfiItemDelete(pfiRow.getSign(), pfiRow.getItemId(),
                        pfiRow.getErrorCode());
                break;
            case PRINT:
                backOfficeCommandEntry = new BackOfficePfiPrint(pfiRow.getSign(), pfiRow.getItemId(), propertyUpdates,
                        pfiRow.getErrorCode());
                break;
            case LED:
                barcode = getBarcode(pfiRow);
                backOfficeCommandEntry = new BackOfficePfiLed(pfiRow.getSign(), pfiRow.getItemId(), barcode,
                        propertyUpdates, pfiRow.getErrorCode());
                break;
            // A command type without a case is logged and its row skipped, so no entry is saved
            // for it.
            default:
                log.error("L52692 : Unknown PFI command type.");
                continue;
            }

            backOfficeCommandEntry.setBackOfficeCommand(backOfficeCommand);
            commandEntries.add(backOfficeCommandEntry);
        }
        backOfficeService.save(commandEntries);
    }

    /**
     * Checks if target link update is a link
     * @param pfiRow to check
     * @return true if link; false otherwise
     */
    private boolean isLink(PfiRow pfiRow) {
        // The action value is compared exactly, so a lowercase "n" is neither a link nor an
        // unlink.
        return "N".equals(pfiRow.getProperties().get(plActionNumber));
    }

    /**
     * Checks if target link update is an unlink
     * @param pfiRow to check
     * @return true if unlink; false otherwise
     */
    private boolean isUnLink(PfiRow pfiRow) {
        return "D".equals(pfiRow.getProperties().get(plActionNumber));
    }

    private String getBarcode(PfiRow pfiRow) {
        return pfiRow.getProperties().get(plBarcodeNumber);
    }

    /**
     * Returns null when the row has no value for the model number; only link entries use it.
     */
    private String getModel(PfiRow pfiRow) {
        return pfiRow.getProperties().get(modelNumber);
    }
}
