/*
 * Collects the settings of a link request: the model by id or by name, the home subcell, the
 * position, visibility, the ESL properties and a timeout.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * How an item is to be linked to an ESL: the model, the home subcell, the position and the ESL properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private ConfigId modelId;
    private String modelName;
    private Subcell homeSubcellId;
    /**
     * Boxed types let each flag and number stay null, so a caller can leave a value unset instead
     * of being forced to give false or 0.
     */
    private Boolean allowMovingPL;
    private Boolean itemMustExist;
    private Integer position;
    private Boolean visible;
    private List<PropertyValue> eslProperties;
    private Integer timeout;
}
