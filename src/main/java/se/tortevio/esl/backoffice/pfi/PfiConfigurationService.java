package se.tortevio.esl.backoffice.pfi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.PostConstruct;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Holds the PFI settings. The field initialisers are only defaults, and loadConfiguration replaces
 * every one of them with a system parameter value once the bean is built.
 */
@Service("PfiConfigurationService")
public class PfiConfigurationService {
    private static final Logger log = LogManager.getLogger(PfiConfigurationService.class);

    String messageFilePathName = "C:\\PFIFiles\\MessageFiles";

    // File deleting, manual deletion or automatic deletion
    boolean deleteDataFileOption = false;

    // datafile scanning interval
    int scanningInterval = 30;

    // Item property value delimiter
    private String itemPropertyValueDelimeter = "-";

    // Reject Update on unlinked items 
    boolean rejectUpdateOnUnlinked = false;

    // Item must exist 
    boolean itemMustExist = false;

    // Unknown items, should be created, or ignored or report error
    String unknownItemInUpdate = "Install";

    // Default result file path.
    String defaultResultFilePath = "C:\\Pricer\\PFIFiles\\ResultFiles\\ResultFile.r7";

    private String inputEncoding = "UTF-8";

    @Autowired
    private SystemParameterInternal systemParameter;

    /**
     * Runs once at startup. Values changed in system parameters afterwards are not picked up until
     * the bean is created again.
     */
    @PostConstruct
    public void loadConfiguration() {
        messageFilePathName = systemParameter.getString(SystemParameters.MESSAGE_FILE_PATH);
        deleteDataFileOption = systemParameter.getBoolean(SystemParameters.PFI_DELETE_DATA_FILE);
        scanningInterval = systemParameter.getInt(SystemParameters.DROP_FOLDER_SCAN_INTERVAL);
        setItemPropertyValueDelimeter(systemParameter.getString(SystemParameters.ITEM_PROPERTY_VALUE_DELIMITER));
        unknownItemInUpdate = systemParameter.getString(SystemParameters.UNKNOWN_ITEM_IN_UPDATE);
        // Any value other than Install, Ignore or Report Error (compared ignoring case) falls back
        // to Install. An accepted value keeps its configured case, so callers should also compare
        // it ignoring case.
        if (!(unknownItemInUpdate.equalsIgnoreCase("Install")) && !(unknownItemInUpdate.equalsIgnoreCase("Ignore")) &&
                !(unknownItemInUpdate.equalsIgnoreCase("Report Error"))) {
            unknownItemInUpdate = "Install";
        }
        rejectUpdateOnUnlinked = systemParameter.getBoolean(SystemParameters.REJECT_UPDATE_ON_UNLINKED);
        itemMustExist = systemParameter.getBoolean(SystemParameters.ITEM_MUST_EXIST);
        defaultResultFilePath = systemParameter.getString(SystemParameters.DEFAULT_RESULT_FILE_PATH);
        setInputEncoding(systemParameter.getString(SystemParameters.PFI_ENCODING_TYPE));
    }

    /**
     * Returns the parent directory of the result file path, e.g. C:\Pricer\PFIFiles\ResultFiles
     * for the default path on Windows. It is null when the path has no parent part.
     */
    public String getResultFileLocation() {
        File file = new File(defaultResultFilePath);
        String resultFolder = file.getParent();
        return resultFolder;
    }

    public String getResultFilePath() {
        return defaultResultFilePath;
    }

    public void setItemPropertyValueDelimeter(String delimiter) {
        itemPropertyValueDelimeter = delimiter;
    }

    public String getItemPropertyValueDelimeter() {
        return itemPropertyValueDelimeter;
    }

    public String getMessageFilePathName() {
        return messageFilePathName;
    }

    public boolean isItemMustExist() {
        return itemMustExist;
    }

    /**
     * UTF-8 BOM: EF,BB,BF
     * UTF-16 BE BOM: FE,FF
     * UTF-16 LE BOM: FF,FE
     * @param bis BOM detecting stream on top of fis
     * @param fis the underlying file stream, repositioned past the BOM
     * @return the charset of the BOM, or the configured or default charset if there is none
     */

    public Charset getCharset(BOMInputStream bis, FileInputStream fis) throws IOException {

        // Reads ahead so that the BOM gets detected
        bis.read(new byte[3]);

        // Both UTF-16 marks are 2 bytes long, so position 2 fits them; the UTF-8 branch below
        // moves it to 3. Without a mark, reading starts at byte 0.
        if (bis.hasBOM()) {
            fis.getChannel().position(2);
        } else {
            fis.getChannel().position(0);
        }

        Charset charset;

        if (bis.hasBOM(ByteOrderMark.UTF_8)) {
            // The UTF-8 BOM is 3 bytes long
            fis.getChannel().position(3);
            charset = StandardCharsets.UTF_8;
        } else if (bis.hasBOM(ByteOrderMark.UTF_16BE)) {
            charset = StandardCharsets.UTF_16BE;
        } else if (bis.hasBOM(ByteOrderMark.UTF_16LE)) {
            charset = StandardCharsets.UTF_16LE;
        } else {
            // Without a mark, a non-blank configured encoding is used, or else the JVM default
            // charset. An unknown encoding name makes Charset.forName throw an unchecked
            // exception.
            if (inputEncoding != null && !inputEncoding.trim().equalsIgnoreCase("")) {
                charset = Charset.forName(inputEncoding);
            } else {
                charset = Charset.defaultCharset();
            }
        }
        return charset;
    }

    public int getScanningInterval() {
        return scanningInterval;
    }

    public boolean isRejectUpdateOnUnlinked() {
        return rejectUpdateOnUnlinked;
    }

    public String getUnknownItemInUpdate() {
        return unknownItemInUpdate;
    }

    public String getInputEncoding() {
        return inputEncoding;
    }

    public void setInputEncoding(String inputEncoding) {
        this.inputEncoding = inputEncoding;
    }
}
