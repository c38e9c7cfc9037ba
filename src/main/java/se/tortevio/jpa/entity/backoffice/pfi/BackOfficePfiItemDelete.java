/*
 * PFI item delete entry, told apart by the PFI_ITEM_DELETE discriminator. It adds the row's sign
 * to BackOfficeItemDelete, and the item id goes through the inherited setter because that field is
 * private to the parent.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemDelete;

/**
 * An item delete read from a PFI file, with the sign of its row. An error code found while parsing marks the entry as done
 * with that result.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_ITEM_DELETE")
public class BackOfficePfiItemDelete extends BackOfficeItemDelete implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    public BackOfficePfiItemDelete(String sign, String itemId, ResultCode errorCode) {
        this.sign = sign;
        setItemId(itemId);
        // With a code, the entry is stored as finished with that result. Without one, the result
        // and processed flag keep the values from the parent's no-arg construction.
        if (errorCode != null) {
            setResultCode(errorCode);
            setProcessed(true);
        }
    }
}
