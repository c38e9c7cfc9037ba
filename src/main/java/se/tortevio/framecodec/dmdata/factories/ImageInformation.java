/*
 * Carries the size and position of an image for ImageFramesFactory. Lombok's @Data adds getters,
 * equals, hashCode and toString, plus a setter for width alone, the one non-final field.
 */
package se.tortevio.framecodec.dmdata.factories;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class ImageInformation {
    private short width;
    private final short height;
    private final short xPos;
    private final short yPos;

    @ConstructorProperties({"width", "height", "xPos", "yPos"})
    public ImageInformation(short width, short height, short xPos, short yPos) {
        this.width = width;
        this.height = height;
        this.xPos = xPos;
        this.yPos = yPos;
    }
}
