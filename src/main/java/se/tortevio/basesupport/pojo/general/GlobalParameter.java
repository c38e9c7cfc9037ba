/*
 * Serializable Lombok bean holding a global parameter as a string key and a string value.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A global parameter, a key and its value.
 */
@Data
@NoArgsConstructor
public class GlobalParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    /**
     * Takes the entries of a Properties object as they are; both are stored as strings.
     */
    public GlobalParameter(Object key, Object value) {
        // Null stays null and anything else becomes its toString, so an Integer key 5 is stored as
        // "5".
        this.key = key == null ? null : key.toString();
        this.value = value == null ? null : value.toString();
    }
}
