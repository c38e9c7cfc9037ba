/*
 * Argument of link(itemId, eslDirectoryId, linkInformation). Every field is a boxed type or a
 * list, so a new instance holds only nulls until a caller uses setters.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Options of a link call in the 5.0 API. Unset (null) options keep the server defaults.
 */
@Data
@NoArgsConstructor
public class LinkInformation_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer modelId;
    private String modelName;
    private Boolean visible;
    private Boolean itemMustExist;
    /**
     * Boxed Integer: unboxing it into an int without a null check throws NullPointerException when
     * it is unset.
     */
    private Integer timeout;
    private Integer position;
    private String homeSubcellId;
    private Boolean allowMovingPL;
    private List<PropertyValue_5_0> eslProperties;
}
