/*
 * Carries what a link request needs: the item, model, subcell, link parameters, label properties
 * and whether moving the label is allowed. Lombok generates the remaining getters, equals and
 * hashCode, and the superclass gives a connectionMade that does nothing.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.pricerlabel.LinkParameters;
import se.tortevio.serverapi.ec.ConfigId;

@Data
@EqualsAndHashCode(callSuper = true)
public class PLRequestTypeDataLink extends PLRequestTypeDataNoOp {

    /**
     * Lombok derives the getter from this capitalised name, and the constructor properties list
     * uses it exactly.
     */
    private final ValidItemId ItemId;
    private final ConfigId modelId;
    private final String subcellId;
    private final Boolean allowMovingPL;
    private final LinkParameters linkParameters;
    private final List<PropertyValue> eslProperties;

    /**
     * Replaces the Lombok getter so a null flag reaches callers as an empty Optional, meaning no
     * choice was given, instead of null.
     */
    public Optional<Boolean> getAllowMovingPL() {
        return Optional.ofNullable(allowMovingPL);
    }

    @ConstructorProperties({"ItemId", "modelId", "subcellId", "allowMovingPL", "linkParameters", "eslProperties"})
    public PLRequestTypeDataLink(ValidItemId ItemId, ConfigId modelId, String subcellId, Boolean allowMovingPL, LinkParameters linkParameters, List<PropertyValue> eslProperties){
        this.ItemId = ItemId;
        this.modelId = modelId;
        this.subcellId = subcellId;
        this.allowMovingPL = allowMovingPL;
        this.linkParameters = linkParameters;
        this.eslProperties = eslProperties;
    }

}
