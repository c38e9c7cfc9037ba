/*
 * One label barcode with its linked item ids, used by getAllLinks and by the UpdateStatus lists.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label barcode with the ids of the items linked to it, in the 5.0 API.
 */
@Data
@NoArgsConstructor
public class ItemESLLink_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    /**
     * Starts as an empty list, so addItemId works on a new instance; after a Lombok
     * setItemIds(null), addItemId throws NullPointerException.
     */
    private List<String> itemIds = new ArrayList<>();

    public void addItemId(String itemId) {
        itemIds.add(itemId);
    }

}
