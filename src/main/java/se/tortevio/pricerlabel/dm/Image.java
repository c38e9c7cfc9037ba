package se.tortevio.pricerlabel.dm;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.framecodec.dmdata.factories.ImageInformation;

/**
 * Image with its start position on the label
 *
 */
public class Image {
	

    private static final Logger log = LogManager.getLogger(Image.class);

    private int nStartX;
    private int nStartY;
    private short size;
    private BufferedImage bufferedImage;

    private boolean minimalImageWithNoActualChanges = false;

    /**
     * @param nStartX
     *            The nStartX to set.
     */
    public void setStartX(final int nStartX) {
        // The setters take int, but getImageInformation narrows start values to short, so values
        // above 32767 wrap.
        this.nStartX = nStartX;
    }

    /**
     * @param nStartY
     *            The nStartY to set.
     */
    public void setStartY(final int nStartY) {
        this.nStartY = nStartY;
    }

    /**
     * @return Returns the nStartX.
     */
    public int getStartX() {
        return this.nStartX;
    }

    /**
     * @return Returns the nStartY.
     */
    public int getStartY() {
        return this.nStartY;
    }

    /**
     * @return Returns the image size.
     */
    public short getImageSize() {
    	log.trace("L42968 : Image Size in Getter Method {}", size);
        return size;
    }

    /**
     * @param size
     *            The size to set.
     */
    public void setSize(final short size) {
        this.size = size;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(final BufferedImage image) {
        this.bufferedImage = image;
    }

    /**
     * bufferedImage must be set before this call. Width, height and start position are all cast to
     * short.
     */
    public ImageInformation getImageInformation() {
        return new ImageInformation((short)bufferedImage.getWidth(), (short)bufferedImage.getHeight(), (short)getStartX(), (short)getStartY());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("StartX: ");
        sb.append(this.nStartX);
        sb.append(", StartY: ");
        sb.append(this.nStartY);
        if (bufferedImage != null) {
            sb.append(", Width: ");
            sb.append(bufferedImage.getWidth());
            sb.append(", Hight: ");
            sb.append(bufferedImage.getHeight());
        } else {
            sb.append("Buffered Image: null");
        }
        return sb.toString();
    }

    /**
     * @return true this image is minimal since it contains no new info
     */
    public boolean isMinimalImageWithNoActualChanges() {
        return minimalImageWithNoActualChanges;
    }

    /**
     * @param minimalImageWithNoActualChanges true this image is minimal since it contains no new info
     */
    public void setMinimalImageWithNoActualChanges(final boolean minimalImageWithNoActualChanges) {
        this.minimalImageWithNoActualChanges = minimalImageWithNoActualChanges;
    }
}
