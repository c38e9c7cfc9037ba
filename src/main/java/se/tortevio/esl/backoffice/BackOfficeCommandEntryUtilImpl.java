/*
 * Classifies a back-office item update by the property updates it carries: a SIC update contains a
 * SIC_NUMBER property and a timed update contains a VALID_FROM property. Each check looks up the
 * property id through the item property service on every call, then tests whether any property
 * update has that id.
 */
package se.tortevio.esl.backoffice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

@Service(value = "BackOfficeCommandEntryUtil")
public class BackOfficeCommandEntryUtilImpl implements BackOfficeCommandEntryUtil {

    @Autowired
    ItemPropertyServiceInternal itemPropertyService;

    @Override
    public boolean isSicUpdate(BackOfficeItemUpdate itemUpdate) {
        // True when at least one property update is of the SIC_NUMBER type; an item update with no
        // property updates gives false.
        ItemPropertyId sicNumberProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.SIC_NUMBER).getId();
        return itemUpdate.getPropertyUpdates().stream()
                .anyMatch(backOfficePropertyUpdate -> backOfficePropertyUpdate.isOfType(sicNumberProperty));
    }

    @Override
    public boolean isTimedUpdate(BackOfficeItemUpdate itemUpdate) {
        // True when the update carries a VALID_FROM property, whatever its value.
        ItemPropertyId validFromProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.VALID_FROM).getId();
        return itemUpdate.getPropertyUpdates().stream()
                .anyMatch(backOfficePropertyUpdate -> backOfficePropertyUpdate.isOfType(validFromProperty));
    }

}
