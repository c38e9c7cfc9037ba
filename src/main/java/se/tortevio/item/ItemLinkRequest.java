/*
 * Immutable value object holding an item id, barcode, model, subcell, link order, ESL property
 * list and visibility flag.
 */
package se.tortevio.item;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;

@Data
public class ItemLinkRequest {
    private final ValidItemId validItemId;
    private final String barcode;
    private final String model;
    private final String subcell;
    /**
     * A boxed Integer, so the link order may be null, unlike visible.
     */
    private final Integer linkOrder;
    private final List<PropertyValue> eslProperties;
    private final boolean visible;

    /**
     * Names the constructor parameters in order so bean tools can bind named properties to
     * arguments.
     */
    @ConstructorProperties({"validItemId", "barcode", "model", "subcell", "linkOrder", "eslProperties", "visible"})
    public ItemLinkRequest(ValidItemId validItemId, String barcode, String model, String subcell, Integer linkOrder,
            List<PropertyValue> eslProperties, boolean visible) {
        this.validItemId = validItemId;
        this.barcode = barcode;
        this.model = model;
        this.subcell = subcell;
        this.linkOrder = linkOrder;
        this.eslProperties = eslProperties;
        this.visible = visible;
    }
}
