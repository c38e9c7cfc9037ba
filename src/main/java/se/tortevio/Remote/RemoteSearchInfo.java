/*
 * Serializable bean for one ESL search hit, whose extra columns are added one at a time through
 * setValue.
 */
package se.tortevio.Remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One hit of an ESL search: the ESL barcode, its state, the item properties and any extra column values.
 */
@Data
@NoArgsConstructor
public class RemoteSearchInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eslBarcode;
    private String plState;
    private Map<String, String> itemProperties;
    /**
     * Starts empty so that setValue works on a new instance; setValue fails only if setValues has
     * replaced the map with null.
     */
    private Map<String, String> values = new HashMap<>();

    public void setValue(String column, String value) {
        // A second value for the same column replaces the first.
        values.put(column, value);
    }
}
