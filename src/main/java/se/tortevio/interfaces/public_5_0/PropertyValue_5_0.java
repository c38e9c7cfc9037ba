/*
 * Pairs a PropertyId_5_0 with its text value and serves item, label and link properties alike.
 * Equality compares the nested id by name and number.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A property id with its value, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyValue_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private PropertyId_5_0 id;
    private String value;
}
