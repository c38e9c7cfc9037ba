/*
 * Entry subtype stored with TYPE ESL_UPDATE. It adds a barcode column and a list of property
 * updates that is not persisted. Equality and hash code include the parent's fields as well as
 * these.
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
import se.tortevio.esl.backoffice.BackOfficeCommandPropertyUpdates;

@Entity
@DiscriminatorValue("ESL_UPDATE")
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BackOfficeEslUpdate extends BackOfficePropertyCommandEntry implements
        BackOfficeCommandPropertyUpdates, BackOfficeEslCommand {

    @Column(name = "BARCODE")
    private String barcode;

    /**
     * Transient, so the list is empty (null) after loading and has to be filled in again.
     */
    @Transient
    private List<BackOfficePropertyUpdate> propertyUpdates;
}
