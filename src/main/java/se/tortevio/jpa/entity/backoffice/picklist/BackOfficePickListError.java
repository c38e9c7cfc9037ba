/*
 * Pick list error entry, told apart by the PICK_LIST_ERROR discriminator; it needs no fields
 * beyond those of BackOfficePickListEntry.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * A pick list row that could not be parsed, stored already processed with its error. It is a pick
 * list entry of the order with an empty item id, so the result file gets a row for it.
 */
@Entity
@DiscriminatorValue("PICK_LIST_ERROR")
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BackOfficePickListError extends BackOfficePickListEntry {

    /**
     * Unlike the PFI entries, this one always sets the given result code, even null, and always
     * marks itself processed. The item id is "" rather than null.
     */
    public BackOfficePickListError(String orderNumber, ResultCode resultCode) {
        setItemId("");
        setOrderNumber(orderNumber);
        setResultCode(resultCode);
        setProcessed(true);
    }
}
