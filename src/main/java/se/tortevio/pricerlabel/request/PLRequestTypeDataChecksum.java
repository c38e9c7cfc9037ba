/*
 * Immutable request data of an id, a page byte and a BufferedImage; the equality that @Data
 * generates compares the image with the image's own equals.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.awt.image.BufferedImage;

import lombok.Data;

@Data
public class PLRequestTypeDataChecksum extends PLRequestTypeDataNoOp {
    private final Long id;
    private final byte page;
    private final BufferedImage image;

    @ConstructorProperties({"id", "page", "image"})
    public PLRequestTypeDataChecksum(Long id, byte page, BufferedImage image) {
        this.id = id;
        this.page = page;
        this.image = image;
    }
}
