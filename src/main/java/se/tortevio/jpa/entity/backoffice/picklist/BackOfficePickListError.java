package se.tortevio.jpa.entity.backoffice.picklist;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

/**
 * A pick list row that could not be parsed, stored already processed with its error.
 */
@Entity
@DiscriminatorValue("PICK_LIST_ERROR")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BackOfficePickListError extends BackOfficeCommandEntry {

    /**
     * Stored in the generic COMMAND_DATA1 column, as for BackOfficePickListEntry.
     */
    @Column(name = "COMMAND_DATA1")
    private String orderNumber;

    public BackOfficePickListError(String orderNumber, ResultCode resultCode) {
        super(resultCode);
        this.orderNumber = orderNumber;
    }
}
