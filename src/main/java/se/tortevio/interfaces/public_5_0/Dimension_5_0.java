/*
 * Pixel width and height pair. @AllArgsConstructor takes them in declaration order, so new
 * Dimension_5_0(296, 128) means width 296 and height 128.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Width and height in pixels of a label screen or overlay in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Dimension_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int width;
    private int height;
}
