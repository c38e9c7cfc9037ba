package se.tortevio.basesupport.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.UnsupportedImageTypeException;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Registered as the Spring bean "ImageUtils"; systemParams is injected into the field.
 */
@Service("ImageUtils")
public final class ImageUtilsImpl implements ImageUtils{

	public static final String IMAGE_BASE_DIR = "image_api";
	
	@Autowired
	private SystemParameterInternal systemParams;
	
	/**
	 * Writes a BufferedImage to disk
	 * 
	 * @param image - the image to write.
	 * @param filename - the name of the output file
	 * @param imageType - BMP, JPG & PNG supported.
	 * @throws IOException
	 */
	@Override
	public boolean writeImageToDisk(final BufferedImage image, final String filename, final String imageType) throws IOException {
		try {
			// ImageIO.write returns false rather than throwing when no writer exists for
			// imageType.
			return ImageIO.write(image, imageType, new File(filename));
		} catch (NullPointerException e) {
			// Java returns null while trying to create file stream (when the file cannot be created/rewritten because of missing rights) 
			// before exception is thrown
			throw new IOException("Access denied when writing image: " + filename);
		}
		
	}
	
	/**
	 * Read an image from disk into memory with no color transformation and
	 * returns a buffered image
	 * 
	 * @param filename
	 * @return buffered image
	 * @throws IOException
	 */
	@Override
	public BufferedImage readImageFromDisk(final String filename)throws IOException {
			// ImageIO.read returns null when no installed reader recognises the file.
			BufferedImage bi = ImageIO.read(new File(filename));
			return bi;	
	}
	
	/**
	 * Initializes the images/image_api directory with 10^3 sub dirs
	 * [image_api/000 - image_api/999] and creates the drop folder.
	 */
	@Override
	public void initCacheDirectories() {
		final String dropFolderLoc = systemParams.getString(SystemParameters.DROP_FOLDER_LOCATION);
		
		new File("images" + File.separatorChar + IMAGE_BASE_DIR).mkdirs();
		// %03d zero-pads to three digits, e.g. 7 becomes "images/image_api/007", relative to the
		// working directory.
		final String base = "images" + File.separatorChar + IMAGE_BASE_DIR +File.separator + "%03d";
		for (int i = 0; i < 1000; i++) {
		    String tmp = String.format(base, i);
		    // Existing folders are left as they are, and creation failures are ignored.
		    new File(tmp).mkdir();
		}
		new File(FilenameUtils.separatorsToSystem(dropFolderLoc)).mkdirs();
	}
	
	/**
	 * Constructs an instance of {@link BufferedImage} from a given byte array. The
	 * buffered image will not be highly optimized. Though the buffered image will
	 * be of a type which is supported by {@link ImageIO}.
	 * 
	 * @param imageData
	 *            - the byte array
	 * @return the buffered image
	 * @throws UnsupportedImageTypeException 
	 * @throws ImageParseException 
	 */
	@Override
	public BufferedImage getImage(final byte[] imageData) throws UnsupportedImageTypeException, ImageParseException {
		
		if(imageData == null){
			throw new IllegalArgumentException("Null not allowed for image data.");
		}
		
		// The format comes from the leading magic bytes, not from any file name.
		final String format = getFormat(imageData);

		final ByteArrayInputStream bis = new ByteArrayInputStream(imageData);

		final Iterator<?> readers = ImageIO.getImageReadersByFormatName(format);
		// getFormat returns only bmp, png or jpg, for which the JDK provides readers, so the
		// iterator is expected to be non-empty.
		final ImageReader reader = (ImageReader) readers.next();
		ImageInputStream iis;
		try {
			iis = ImageIO.createImageInputStream(bis);
		} catch (IOException e) {
			reader.dispose();
			throw new PricerRuntimeException("Unable to create image from data array supplied by client. Unable to create cache: "+e.getMessage(), e);
		}

		// seekForwardOnly is true; only image index 0 is read below.
		reader.setInput(iis, true);

		ImageReadParam param = reader.getDefaultReadParam();

		try {
			BufferedImage image = reader.read(0, param);
			return image;			
		} catch (IOException | RuntimeException e) {
			throw new ImageParseException("Error while reading image: "+e.getMessage(), e);
		} finally {
			reader.dispose();
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {
					// the image is already read or failed; nothing more to do
				}
			}
		}
		
	}
	
	/**
	 * Exception indicating problems when trying to parse the img data. 
	 */
	public static class ImageParseException extends Exception{
		private static final long serialVersionUID = 1L;
		
		public ImageParseException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}
	
	private static String getFormat(final byte[] imageData) throws UnsupportedImageTypeException {
		// Needs at least 2 bytes, or 4 when the first byte is 0x89; shorter arrays throw
		// ArrayIndexOutOfBoundsException.
		if (imageData[0] == 'B' && imageData[1] == 'M') {
			return "bmp";
		} else if ((0xff & imageData[0]) == 0x89 && imageData[1] == 'P' && imageData[2] == 'N' && imageData[3] == 'G') {
			return "png";
		} else if ((0xff & imageData[0]) == 0xff && (0xff & imageData[1]) == 0xd8) { // masking with 0xff makes the bytes unsigned, since Java bytes are signed.
			return "jpg";
		} else {
			throw new UnsupportedImageTypeException("Image type not supported");
		}
	}
	
    /**
     * Scales image to the desired dimension
     * bufferedImage: original bufferedImage to be scaled
     * scalingWidth: the desired width
     * scalingHeight: the desired height
     * isAspectRatioMaintained - true to maintain the aspect ratio
     * false without maintaining aspect ratio
     */
    public static BufferedImage scaleImage (final BufferedImage bufferedImage, final int scalingWidth, final int scalingHeight, final boolean isAspectRatioMaintained) {
    BufferedImage bufferedImageAfterScaling = null; 
    final AffineTransform affineTransform = new AffineTransform();
        
        final int actualWidth = bufferedImage.getWidth();
        final int actualHeight = bufferedImage.getHeight();
        double scaledX = scalingWidth/(double)actualWidth;
        double scaledY = scalingHeight/(double)actualHeight;
        if (isAspectRatioMaintained) {
        	// Width at the target height decides the limiting side: 200x100 into 100x100 gives 200
        	// > 100, so both axes scale by 0.5 to 100x50. The int product can overflow for very
        	// large sizes.
        	double widthWithRespectToHeight = (double) (actualWidth*scalingHeight)/actualHeight;
            if( widthWithRespectToHeight> scalingWidth) {
            	affineTransform.setToScale(scaledX,scaledX);
            }else {
            	affineTransform.setToScale(scaledY,scaledY);
            }
            
        }else {
        	affineTransform.setToScale(scaledX,scaledY);
        }
    
    AffineTransformOp affineTransformOp = new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_BILINEAR);
    // The output is always exactly scalingWidth x scalingHeight and 1-bit black/white, so colours
    // are reduced to two levels.
    bufferedImageAfterScaling = new BufferedImage(scalingWidth, scalingHeight,BufferedImage.TYPE_BYTE_BINARY);
    
    final Graphics2D g2d = bufferedImageAfterScaling.createGraphics();
    g2d.setBackground(new Color(255, 255, 255)); // Also set the background of the image to white
    g2d.setColor(new Color(0, 0, 0));
    // Clearing to the white background leaves areas the scaled image does not cover white.
    g2d.clearRect(0, 0, scalingWidth, scalingHeight);
    // Drawn at the origin, so an aspect-kept image is aligned to the top left.
    g2d.drawImage(affineTransformOp.filter(bufferedImage, null),0,0,null);
    g2d.dispose();
    
    return bufferedImageAfterScaling;
    }
}
