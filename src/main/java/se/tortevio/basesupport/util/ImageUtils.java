/*
 * Image operations behind an interface: writing to and reading from disk, setting up cache
 * directories, and decoding raw bytes. Decoding can fail in two distinct ways, an unsupported type
 * or a parse error declared in ImageUtilsImpl.
 */
package se.tortevio.basesupport.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;

/**
 * Reading, decoding and writing of the images of the image API.
 */
public interface ImageUtils {

	boolean writeImageToDisk(BufferedImage image, String filename, String imageType) throws IOException;

	BufferedImage readImageFromDisk(String filename) throws IOException;

	void initCacheDirectories();

	BufferedImage getImage(byte[] imageData) throws UnsupportedImageTypeException, ImageUtilsImpl.ImageParseException;
}
