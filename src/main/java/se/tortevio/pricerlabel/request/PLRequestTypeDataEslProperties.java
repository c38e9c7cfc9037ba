/*
 * Request data wrapping a PropertyValue list. The reference is stored as given, so the equality
 * and hashing from @Data follow the list's current contents.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.List;

import se.tortevio.basesupport.pojo.general.PropertyValue;

import lombok.Data;

@Data
public class PLRequestTypeDataEslProperties extends PLRequestTypeDataNoOp {
    private final List<PropertyValue> eslProperties;

    @ConstructorProperties({"eslProperties"})
    public PLRequestTypeDataEslProperties(List<PropertyValue> eslProperties) {
        this.eslProperties = eslProperties;
    }
}
