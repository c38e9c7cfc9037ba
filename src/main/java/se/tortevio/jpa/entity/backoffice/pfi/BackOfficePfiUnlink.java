/*
 * PFI unlink entry, told apart by the PFI_UNLINK discriminator. It adds the row's sign to an
 * inherited unlink and sets the item id, barcode and property updates through the inherited
 * setters, so one call turns a parsed row into an entry.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeUnlink;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * An unlink read from a PFI target link file, with the sign of its row. An error code found while parsing marks the entry as done
 * with that result.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_UNLINK")
public class BackOfficePfiUnlink extends BackOfficeUnlink implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    public BackOfficePfiUnlink(String sign, String itemId, String barcode, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode errorCode) {
        this.sign = sign;
        setItemId(itemId);
        setBarcode(barcode);
        setPropertyUpdates(propertyUpdates);
        // A non-null code stores the unlink as done with that result. Null leaves the result code
        // and processed flag as the parent's no-arg construction left them.
        if (errorCode != null) {
            setResultCode(errorCode);
            setProcessed(true);
        }
    }
}
