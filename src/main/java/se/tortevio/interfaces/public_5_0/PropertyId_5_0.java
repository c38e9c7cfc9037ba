/*
 * Key of a property value, listed by getAllItemPropertyIds, getAllEslPropertyIds and
 * getAllLinkPropertyIds. number is a boxed Integer, so an id can carry a name with a null number.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Identifies an item, label or link property by name and/or number, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyId_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer number;
}
