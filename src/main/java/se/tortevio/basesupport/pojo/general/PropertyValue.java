/*
 * Serializable Lombok bean pairing a PropertyId with its string value.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The value of one ESL property.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyId id;
    private String value;
}
