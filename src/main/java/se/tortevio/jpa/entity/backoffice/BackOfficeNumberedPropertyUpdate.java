/*
 * Property update addressed by number; it matches an ItemPropertyId that carries the same number.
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
public class BackOfficeNumberedPropertyUpdate extends BackOfficePropertyUpdate {

    /**
     * A primitive int, so an instance made by the no-arg constructor holds 0 until set and then
     * matches property number 0.
     */
    private int number;

    public BackOfficeNumberedPropertyUpdate(int number, String value) {
        super(value);
        this.number = number;
    }

    @Override
    public boolean isOfType(ItemPropertyId propertyId) {
        Integer propertyNumber = propertyId.getNumber();
        // A property without a number never matches. The Integer is unboxed for ==, so number 3
        // matches any id whose number is 3.
        return propertyNumber != null && propertyNumber == number;
    }
}
