/*
 * Serializable Lombok bean whose id list starts empty and mutable rather than null.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label barcode with the ids of the items linked to it, in the 4.7 API.
 */
@Data
@NoArgsConstructor
public class ItemESLLink_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    private List<String> itemIds = new ArrayList<>();

    /**
     * Appends to whatever list is current and keeps duplicates; a list given through setItemIds
     * must support add.
     */
    public void addItemId(String itemId) {
        itemIds.add(itemId);
    }

}
