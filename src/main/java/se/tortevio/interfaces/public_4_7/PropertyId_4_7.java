/*
 * Serializable Lombok pair; number is boxed, so it may be null when a property is given only by
 * name.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Identifies an item, label or link property by name and/or number, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PropertyId_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer number;
}
