/*
 * One entry of ESLModel_5_0.eslTypes. The two Dimension_5_0 fields are beans, so Lombok's equals
 * and hashCode compare them by width and height, not by identity.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * One label type connected to a model in the 5.0 API. The sizes are null where they do not apply.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLType_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    private String article;
    private String displayType;
    private Dimension_5_0 dmScreenSize;
    private Dimension_5_0 overlaySize;
}
