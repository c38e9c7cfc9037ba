/*
 * Serializable Lombok pair; the all-arguments constructor takes the PropertyId_4_7 first, then the
 * value as text.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A property id with its value, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyValue_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyId_4_7 id;
    private String value;
}
