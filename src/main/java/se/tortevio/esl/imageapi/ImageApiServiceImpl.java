/*
 * Stores a posted image as PNG files linked to item properties and then updates the item through
 * the back-office service. postImage validates its arguments, resolves the item id, and can
 * require the item to exist. It decodes the bytes and picks target properties named
 * "<width>x<height>_<page>". Each image written by writeImage also records a relative path as that
 * property's value in a shared map. updateItem sends all values in one update and waits up to five
 * seconds for the outcome.
 */
package se.tortevio.esl.imageapi;

import com.google.common.base.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.util.ImageUtils;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.CommandResult;
import se.tortevio.esl.backoffice.UpdateStatus;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

@Service("ImageApiService")
public class ImageApiServiceImpl implements ImageApiService {

    private static final Logger log = LogManager.getLogger(ImageApiServiceImpl.class);

    private final ItemPropertyServiceInternal propertyService;
    private final ImageUtils imageUtils;
    private final ItemServiceInternal itemService;
    private final BackOfficeServiceInternal backOfficeService;
    private final PfiConfigurationService pfiConfigurationService;

    @Autowired
    public ImageApiServiceImpl(ItemPropertyServiceInternal propertyService, ImageUtils imageUtils,
                               ItemServiceInternal itemService, BackOfficeServiceInternal backOfficeService,
                               PfiConfigurationService pfiConfigurationService) {
        this.propertyService = propertyService;
        this.imageUtils = imageUtils;
        this.itemService = itemService;
        this.backOfficeService = backOfficeService;
        this.pfiConfigurationService = pfiConfigurationService;
    }

    @Override
    public PostImageResult postImage(String itemId, byte page, byte[] imageData, ResizePolicy resize, Long updateTime) throws ImageUtilsImpl.ImageParseException {
        // Bad arguments are reported by throwing IllegalArgumentException rather than by a
        // PostImageResult, and callers such as DropFolderService catch it.
        if (imageData == null) {
            log.error("E37074 : Trying to pass null as image argument to postImage.");
            throw new IllegalArgumentException("Unsupported image argument, null not supported.");
        }
        if (Strings.isNullOrEmpty(itemId)) {
            log.error("L66017 : Trying to pass null or empty as itemId argument to postImage.");
            throw new IllegalArgumentException("Unsupported itemId argument, null or empty not supported.");
        }
        ValidItemId validItemId = itemService.getValidItemId(itemId);
        List<File> writtenImages = new ArrayList<>();
        try {
            boolean isItemPresent = itemService.itemExists(validItemId);
            // When the item is missing but existence is not required, processing continues, and a
            // successful update is later reported as a new-item result.
            if (!isItemPresent && pfiConfigurationService.isItemMustExist()) {
                return PostImageResult.ITEM_DOES_NOT_EXIST;
            }
            BufferedImage image;
            try {
                image = imageUtils.getImage(imageData);
            } catch (UnsupportedImageTypeException e) {
                return PostImageResult.UNSUPPORTED_IMAGE_TYPE;
            }
            Map<ItemPropertyName, ItemPropertyValue> itemProperties = new HashMap<>();
            // Only null or 0 is accepted; any other update time throws, even though the image has
            // already been decoded.
            if (updateTime != null && updateTime != 0) {
                throw new IllegalArgumentException("Timed update not yet supported.");
            }
            if (resize == ResizePolicy.NO_RESIZE) {
                List<ItemProperty> properties = propertyService.getProperties();
                int width = image.getWidth();
                int height = image.getHeight();
                // For a 200x100 image on page 1 the name is "200x100_1"; property names are
                // compared case-insensitively, and the first match wins.
                String columnName = String.format("%dx%d_%d", width, height, page);
                ItemProperty matchingProperty = null;
                for (ItemProperty item : properties) {
                    if (item.getName().equalsIgnoreCase(columnName)) {
                        matchingProperty = item;
                        break;
                    }
                }
                if (matchingProperty == null) {
                    return PostImageResult.NO_MATCHING_ITEM_PROPERTY;
                }
                File writtenImage = writeImage(validItemId, image, matchingProperty, columnName, itemProperties);
                writtenImages.add(writtenImage);
            } else {
                List<ItemProperty> properties = propertyService.getProperties();
                // The name must match completely, with a lowercase x, for the given page: on page
                // 2, "320x240_2" matches but "320x240_20" does not. Each matching property gets
                // its own file.
                String columnNameRegExp = String.format("(\\d+)x(\\d+)_%d", page);
                boolean somethingWritten = false;
                for (ItemProperty itemProp : properties) {
                    Pattern p = Pattern.compile(columnNameRegExp);
                    Matcher m = p.matcher(itemProp.getName());
                    if (m.matches()) {
                        int x = Integer.parseInt(m.group(1));
                        int y = Integer.parseInt(m.group(2));
                        BufferedImage scaled = null;
                        // An image that already has the target size is written as is; otherwise it
                        // is scaled, keeping the aspect ratio only for MAINTAIN_ASPECT_RATIO.
                        if (x == image.getWidth() && y == image.getHeight()) {
                            scaled = image;
                        } else {
                            scaled = ImageUtilsImpl.scaleImage(image, x, y, (resize == ResizePolicy.MAINTAIN_ASPECT_RATIO));
                        }
                        // The column name is rebuilt from the parsed numbers, so a property
                        // "0320x240_2" produces files named with "320x240_2".
                        File writtenImage = writeImage(validItemId, scaled, itemProp, "" + x + "x" + y + "_" + page, itemProperties);
                        writtenImages.add(writtenImage);
                        somethingWritten = true;
                    }
                }
                if (!somethingWritten) {
                    return PostImageResult.NO_MATCHING_ITEM_PROPERTY;
                }
            }
            // The item is updated once, after every image is written, with all recorded property
            // values together.
            PostImageResult result = updateItem(validItemId, itemProperties);
            // A successful or pending update on an item that did not exist is turned into the
            // matching new-item variant.
            if (result == PostImageResult.SUCCESS && !isItemPresent) {
                result = PostImageResult.SUCCESS_NEW_ITEM_CREATED;
            } else if (result == PostImageResult.SUCCESS_PENDING && !isItemPresent) {
                result = PostImageResult.SUCCESS_PENDING_NEW_ITEM_CREATED;
            }
            return result;
        } catch (IOException e) {
            for (File writtenImage : writtenImages) {
                writtenImage.delete();
            }
            log.error("E10265 : Unable to write image to disk: ", e);
            return PostImageResult.UNABLE_TO_WRITE_IMAGE_TO_DISK;
        }
    }

    /**
     * Builds an item with its SIC as the only list entry and waits up to five seconds for the
     * command result. A non-null result gives SUCCESS and a null result gives SUCCESS_PENDING. An
     * interrupt, a failed future or a timeout gives ERROR_UPDATING_ITEM.
     */
    private PostImageResult updateItem(ValidItemId itemId, Map<ItemPropertyName, ItemPropertyValue> itemProperties) {
        List<String> sicList = new LinkedList<>();
        sicList.add(itemId.getSic());
        UpdateStatus updateStatus = backOfficeService.updateItem(new Item(itemId, itemProperties, sicList), BackOfficeCommandSource.IMAGE_API);
        try {
            CommandResult result = updateStatus.getUpdateResultFuture().get(5, TimeUnit.SECONDS);
            if (result != null) {
                return PostImageResult.SUCCESS;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error("E10266 : Internal error, unknown result: ", e);
            return PostImageResult.ERROR_UPDATING_ITEM;
        }
        return PostImageResult.SUCCESS_PENDING;
    }

    private File writeImage(ValidItemId itemId, BufferedImage scaled, ItemProperty itemProp, String columnName, Map<ItemPropertyName, ItemPropertyValue> itemProperties) throws IOException {
        // Spreads files over at most 1000 subfolders. The hash of the encoded id is taken modulo
        // 1000, which can be negative, then made positive with abs and zero-padded to three
        // digits. A hash of -1234 gives -234, then 234, so "234"; a hash of 7 gives "007".
        String folder = String.format("%03d", Math.abs(getSafeFilename(itemId.getMasterId()).hashCode() % 1000));
        // The disk path is under "images" with the platform separator, while the value stored on
        // the property uses "/" and leaves out the "images" prefix.
        String imageFilename = "images" + File.separatorChar + "image_api" + File.separatorChar + folder + File.separatorChar + getSafeFilename(itemId.getMasterId()) + "-" + columnName + ".png";
        String imageFilenameQ = "image_api/" + folder + "/" + getSafeFilename(itemId.getMasterId()) + "-" + columnName + ".png";
        // The property value is recorded before the file is written.
        itemProperties.put(itemProp.getId(), new ItemPropertyValue(itemProp.getId(), imageFilenameQ));
        boolean hasWriter = imageUtils.writeImageToDisk(scaled, imageFilename, "png");
        // A missing PNG writer is raised as PricerRuntimeException, not IOException, so postImage
        // does not turn it into UNABLE_TO_WRITE_IMAGE_TO_DISK.
        if (!hasWriter) {
            log.error("E10264 : No supported writer for image format.");
            throw new PricerRuntimeException("Internal error : No supported writer for image format.");
        }
        return new File(imageFilenameQ);
    }

    /**
     * Hex-encodes the id's bytes in the platform default charset, so the result holds only 0-9 and
     * a-f, two characters per byte: "AB" becomes "4142".
     */
    private String getSafeFilename(String origFilename) {
        return Hex.encodeHexString(origFilename.getBytes());
    }

    /**
     * Leaves every collaborator null; postImage needs the instance built by the autowired
     * constructor.
     */
    public ImageApiServiceImpl() {
        propertyService = null;
        imageUtils = null;
        itemService = null;
        backOfficeService = null;
        pfiConfigurationService = null;
    }
}
