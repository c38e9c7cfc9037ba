/*
 * Serializable Lombok bean with only a no-argument constructor, so options are set one by one
 * through setters.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Options of a link call in the 4.7 API. Unset (null) options keep the server defaults.
 */
@Data
@NoArgsConstructor
public class LinkInformation_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed types let each option stay null, unlike the primitive fields of the other beans.
     */
    private Integer modelId;
    private String modelName;
    private Boolean visible;
    private Boolean itemMustExist;
    private Integer timeout;
    private Integer position;
    private String homeSubcellId;
    private Boolean allowMovingPL;
    /**
     * Label properties carried along with the link.
     */
    private List<PropertyValue_4_7> eslProperties;
}
