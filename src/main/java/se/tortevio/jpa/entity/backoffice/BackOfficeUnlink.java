/*
 * A JPA entity for an unlink command entry, told apart from other command entries by the
 * discriminator value UNLINK, that adds item id and barcode columns so it can be read through both
 * the item and the ESL command interfaces.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.esl.backoffice.BackOfficeCommandPropertyUpdates;

@Entity
@DiscriminatorValue("UNLINK")
@EqualsAndHashCode(callSuper = true)
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BackOfficeUnlink extends BackOfficePropertyCommandEntry
        implements BackOfficeCommandPropertyUpdates, BackOfficeItemCommand, BackOfficeEslCommand {

    @Column(name = "ITEM_ID")
    private String itemId;

    @Column(name = "BARCODE")
    private String barcode;

    /**
     * Transient, so the property updates live only in memory: they are never written and come back
     * null when the entry is reloaded.
     */
    @Transient
    private List<BackOfficePropertyUpdate> propertyUpdates;

}
