/*
 * Groups the links found for one item id and is returned in a list by getItemLinks.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The links of one requested item in the 5.0 API.
 */
@Data
@NoArgsConstructor
public class ItemESLLinkList_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<ItemESLLink_5_0> links;

    /**
     * Sets only the links; itemId stays null until setItemId is called.
     */
    public ItemESLLinkList_5_0(List<ItemESLLink_5_0> links) {
        this.links = links;
    }

}
