/*
 * Property update addressed by name; it matches an ItemPropertyId whose name is the same text.
 */
package se.tortevio.jpa.entity.backoffice;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class BackOfficeNamedPropertyUpdate extends BackOfficePropertyUpdate {

    private String name;

    public BackOfficeNamedPropertyUpdate(String name, String value) {
        super(value);
        this.name = name;
    }

    @Override
    public boolean isOfType(ItemPropertyId propertyId) {
        // A null name matches nothing, not even a property with a null name. The comparison is
        // case sensitive, so "Price" does not match "price".
        return name != null && name.equals(propertyId.getName());
    }
}
