/*
 * Serializable Lombok value with both constructors; the all-arguments one takes width first, then
 * height, in field order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Width and height in pixels of a label screen or overlay in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Dimension_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int width;
    private int height;
}
