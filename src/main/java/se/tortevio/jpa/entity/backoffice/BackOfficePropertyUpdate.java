/*
 * Shared base of the named and numbered update kinds: each holds the new value as text, and each
 * subclass decides through isOfType which property the value belongs to.
 */
package se.tortevio.jpa.entity.backoffice;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * One property value of a back-office command, addressed by name or by number. It is stored as
 * JSON in COMMAND_PROPERTIES; BackOfficePropertyUpdateJsonDeserializer reads it back.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class BackOfficePropertyUpdate implements Serializable {

    /**
     * The same text field serves both the named and the numbered kinds.
     */
    private String value;

    /**
     * True when this update addresses the given property.
     */
    public abstract boolean isOfType(ItemPropertyId propertyId);
}
