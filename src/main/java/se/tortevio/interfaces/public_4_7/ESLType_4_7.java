/*
 * Serializable Lombok bean whose all-arguments constructor takes name, type, article and
 * displayType, then the screen size and the overlay size.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * One label type connected to a model in the 4.7 API. The sizes are null where they do not apply.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLType_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    private String article;
    private String displayType;
    /**
     * Either Dimension_4_7 may be null, so callers must check before reading width or height.
     */
    private Dimension_4_7 dmScreenSize;
    private Dimension_4_7 overlaySize;
}
