/*
 * Adds the ESL state to a link from a barcode to its items.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

/**
 * An ESL barcode, the ids of the items linked to it and the state of the ESL.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ItemEslLinkStatus extends ItemESLLink {

    /**
     * Because callSuper is true, equality covers the barcode and the item ids as well as this
     * state.
     */
    private ESLState state;

    public ItemEslLinkStatus(String barcode, List<String> itemId, ESLState state) {
        super(barcode, itemId);
        this.state = state;
    }
}
