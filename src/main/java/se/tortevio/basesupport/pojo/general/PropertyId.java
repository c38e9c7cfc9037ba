/*
 * Serializable Lombok bean naming an ESL property by name and number.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Name and number of an ESL property.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer number;

    public PropertyId(se.tortevio.basesupport.pojo.prc.ItemPropertyId id) {
        // Copies the name and number of the given ItemPropertyId, which must not be null.
        this(id.getName(), id.getNumber());
    }
}
