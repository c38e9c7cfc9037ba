/*
 * Serializable Lombok bean pairing an item id with a list of ItemESLLink_4_7 entries.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The links of one requested item in the 4.7 API.
 */
@Data
@NoArgsConstructor
public class ItemESLLinkList_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<ItemESLLink_4_7> links;

    /**
     * Sets only the links; itemId stays null until setItemId is called.
     */
    public ItemESLLinkList_4_7(List<ItemESLLink_4_7> links) {
        this.links = links;
    }

}
