/*
 * Serializable bean that carries one item to remote clients; Lombok generates its accessors,
 * equals, hashCode and no-argument constructor.
 */
package se.tortevio.Remote;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;

/**
 * An item as handed to clients: its properties by column name, its name and the number of ESLs linked to it.
 */
@Data
@NoArgsConstructor
public class RemoteItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemName;
    private Map<String, String> itemProperties;
    private int linkedEsls;

    /**
     * The ITEMID property.
     */
    public String getItemId() {
        // The item id is read from the property map, not stored: it is null when the map is null
        // or has no ITEMID entry, so changing itemProperties is the only way to change it.
        return itemProperties == null ? null : itemProperties.get(SystemDefinedItemProperty.ITEMID.getName());
    }
}
