/*
 * Background thread that polls a configured drop folder for images. Each cycle sleeps for the
 * scanning interval and skips the rest unless the drop-folder-active parameter is true. It then
 * lists writable .bmp, .png and .jpg files. For each file, readAndPostImage parses the file name
 * into item id, page and id format and posts the bytes through ImageApiService.
 * handlePostImageResult then writes a ".r" result file beside the image and deletes the image. The
 * loop runs until the thread is interrupted, which shutdown does when the bean is destroyed.
 */
package se.tortevio.esl.imageapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanWriteFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.DropFolderResult;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;

@Service("DropFolderService")
public class DropFolderService extends Thread {

    private static final Logger log = LogManager.getLogger(DropFolderService.class);

    private final ImageApiService imageService;
    private final PfiConfigurationService pfiConfigurationService;
    private final SystemParameterInternal systemParameter;

    @Autowired
    public DropFolderService(ImageApiService imageService, PfiConfigurationService pfiConfigurationService, SystemParameterInternal systemParameter) {
        super("DropFolder");
        this.imageService = imageService;
        this.pfiConfigurationService = pfiConfigurationService;
        this.systemParameter = systemParameter;
    }

    @Override
    public void run() {
        for (;;) {
            try {
                // The sleep comes before each scan, including the first; the interval is in
                // seconds. An interrupt during the sleep ends run through the InterruptedException
                // branch.
                Thread.sleep(pfiConfigurationService.getScanningInterval() * 1000);
                // The active flag and folder location are read again every cycle, so changes take
                // effect on the next scan without a restart.
                if (!systemParameter.getBoolean(SystemParameters.DROP_FOLDER_ACTIVE)) {
                    continue;
                }
                String dropFolder = systemParameter.getString(SystemParameters.DROP_FOLDER_LOCATION);
                File fp = new File(dropFolder);
                //Check if can write so we can write .r file
                String[] listFiles = fp.list(new AndFileFilter(new SuffixFileFilter(
                        new String[]{".bmp", ".png", ".jpg"}, IOCase.INSENSITIVE
                ), CanWriteFileFilter.CAN_WRITE));
                for (String file : listFiles) {
                    DropFolderResult dpf = readAndPostImage(dropFolder + File.separator + file);
                    handlePostImageResult(file, dpf, dropFolder);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("E10270 : Error while handling dropfolder: " + e.getMessage(), e);
            }
        }
    }

    @PreDestroy
    public void shutdown() {
        interrupt();
    }

    public void handlePostImageResult(String file, DropFolderResult dpf, String dropFolder) {
        Writer out = null;
        try {
            out = new OutputStreamWriter(
                    new FileOutputStream(dropFolder + File.separator + FilenameUtils.getBaseName(file) + ".r")
            );
            out.write(file + "\t" + dpf.toString() + "\n");
        } catch (IOException e) {
            log.error("E10267 : Unable to write result: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(out);
        }
        File fpf = new File(dropFolder + File.separator + file);
        if (!fpf.delete()) {
            log.warn("W10269 : Unable to delete successfully handled image: " + file);
        }
    }

    /**
     * Expects file names of the form <itemId>_<page><format>, split at the last underscore so item
     * ids may contain underscores: "ab_c_3A" gives item id "ab_c" and page "3" with format "A".
     * Page is one digit, and format is A (id used as written) or X (id written as hex). Every
     * rejection returns a distinct DropFolderResult, and the file itself is only opened after the
     * name is accepted.
     */
    public DropFolderResult readAndPostImage(String filename) {
        String baseName = FilenameUtils.getBaseName(filename);
        int index = baseName.lastIndexOf('_');
        if (index == -1) {
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_DIVIDER;
        }
        String itemId = baseName.substring(0, index);
        String pageFormat = baseName.substring(index + 1);
        if (StringUtils.isBlank(itemId) || StringUtils.isBlank(pageFormat)) {
            return DropFolderResult.ERROR_EMPTY_PART;
        }
        // The suffix after the underscore must be exactly two characters: one page digit followed
        // by one format letter.
        if (pageFormat.length() != 2) {
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_OR_FORMAT;
        }
        String strPage = pageFormat.substring(0, 1);
        String format = pageFormat.substring(1, 2);
        if (!StringUtils.isNumeric(strPage)) {
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_PAGE_NO_NUMERIC;
        }
        byte page = Byte.parseByte(strPage);
        // With a single character, containsOnly means the format must be A or X in either case.
        if (!StringUtils.containsOnly(format.toUpperCase(), "AX")) {
            return DropFolderResult.ERROR_WRONG_FORMAT_NO_OR_WRONG_ITEM_NAME_FORMAT;
        }
        if (format.equalsIgnoreCase("X")) {
            try {
                Hex decoder = new Hex();
                // The hex pairs are decoded to raw bytes and turned into a String with the
                // platform default charset; odd length or non-hex characters end in
                // ERROR_UNABLE_TO_PARSE_HEX_FORMAT.
                itemId = new String((byte[]) decoder.decode(itemId));
            } catch (DecoderException e) {
                log.info("I10271 : Unable to parse hex part of filename, details: " + e.toString(), e);
                return DropFolderResult.ERROR_UNABLE_TO_PARSE_HEX_FORMAT;
            }
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(filename));
            byte[] image = IOUtils.toByteArray(fis);
            // The image is posted without resizing, and an update time of 0, which postImage
            // accepts as an untimed update.
            PostImageResult pir = imageService.postImage(itemId, page, image, ResizePolicy.NO_RESIZE, 0L);
            if (!pir.isSuccess()) {
                log.warn("W10268 : Image API reports error, image not handled: " + pir.toString());
                // Result codes from the image API are mapped through
                // DropFolderResult.convertImageAPI so the .r file shows the API's reason.
                return DropFolderResult.convertImageAPI(pir);
            }
        } catch (FileNotFoundException e) {
            log.info("I10272 : File not found, details: " + e.toString(), e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } catch (IOException e) {
            log.info("I10273 : IO problem when reading image, details: " + e.toString(), e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } catch (ImageUtilsImpl.ImageParseException e) {
            log.info("I10274 : Image parse error, details: " + e.toString(), e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } catch (IllegalArgumentException e) {
            log.info("L45066 : Illegal argument, itemId and image must not be null", e);
            return DropFolderResult.ERROR_UNABLE_TO_HANDLE_FILE;
        } finally {
            // Runs on every path, including the early returns inside the try, so the stream is
            // always closed.
            IOUtils.closeQuietly(fis);
        }
        return DropFolderResult.SUCCESS;
    }
}
