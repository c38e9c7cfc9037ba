/*
 * Formats PFI result file rows as hooks for the shared result file writer. An entry row is a sign
 * padded to four characters, then the item ID, then the three-character PFI error code, and ends
 * with CRLF. A command-level error row has 19 spaces where the item ID would go, and its sign
 * comes from the command's first entry.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

import se.tortevio.esl.backoffice.ResultFileWriter;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

/**
 * Writes the result file for PFI command file use.
 *
 */
@Component("PfiResultFileWriter")
public class PfiResultFileWriter extends ResultFileWriter {

    private static final Logger log = LogManager.getLogger(PfiResultFileWriter.class);

    @Override
    public void writeResultFile(String resultFilePath, PfiErrorCode pfiErrorCode) {
        super.writeResultFile(resultFilePath, pfiErrorCode);
    }

    @Override
    protected void writeRow(BackOfficeCommandEntry entry, Writer w) throws IOException, PfiException {
        String sign = getSign(entry);
        String itemId = getItemId(entry);

        // Only failures after the sign and item ID are computed are caught here. Anything already
        // written stays, and SERVER ERROR replaces the code, so one bad entry does not stop the
        // rest of the file.
        try {
            w.write(sign);
            w.write(itemId);
            // resolve turns a null result code into EEE and logs it rather than throwing.
            String errorCode = PfiErrorCode.resolve(entry.getResultCode()).getErrorCode();
            w.write(errorCode);
        } catch (RuntimeException e) {
            log.error("L44477 : Failed to write result file row.", e);
            w.write("SERVER ERROR");
        }

        // The line ending is written in both the normal and the error case, so the next row always
        // starts on a new line.
        w.write("\r\n");
    }

    /**
     * Entries implementing PfiResultFileCompatible supply their own sign, left-padded with spaces,
     * so "12" becomes "  12". Plain item updates always get 0001. Any other entry type throws
     * PfiException with UNKNOWN_ERROR.
     */
    private String getSign(BackOfficeCommandEntry entry) throws PfiException {
        if (entry instanceof PfiResultFileCompatible) {
            return StringUtils.leftPad(((PfiResultFileCompatible) entry).getSign(), 4, ' ');
        } else if (entry instanceof BackOfficeItemUpdate) {
            return "0001";
        } else {
            log.error("L52629 : Unsupported command entry: " + entry.getClass().getSimpleName());
            throw new PfiException(PfiErrorCode.UNKNOWN_ERROR, "Unknown command entry.");
        }
    }

    @Override
    protected void writeRow(BackOfficeCommand backOfficeCommand, ErrorRow errorRow, Writer w) throws IOException, PfiException {
        // The sign is read from the command's first entry (page 0, size 1), so the command must
        // have at least one entry or next() throws.
        String sign = getSign(backOfficeCommandEntryService.getByBackOfficeCommand(backOfficeCommand, new PageRequest(0, 1)).iterator().next());

        w.write(sign);
        w.write(StringUtils.rightPad("", 19, ' '));
        w.write(errorRow.errorCode.getErrorCode());
        w.write("\r\n");
    }
}
