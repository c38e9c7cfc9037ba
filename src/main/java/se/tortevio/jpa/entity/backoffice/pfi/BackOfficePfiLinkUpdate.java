/*
 * PFI link update entry, told apart by the PFI_LINK_UPDATE discriminator. It adds the row's sign
 * to an inherited link update and sets the item id, barcode and property updates through the
 * inherited setters, so a parsed row becomes an entry in one call.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeLinkUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * A link update read from a PFI file, with the sign of its row. An error code found while parsing marks the entry as done
 * with that result.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_LINK_UPDATE")
public class BackOfficePfiLinkUpdate extends BackOfficeLinkUpdate implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    public BackOfficePfiLinkUpdate(String sign, String itemId, String barcode, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode errorCode) {
        this.sign = sign;
        setItemId(itemId);
        setBarcode(barcode);
        setPropertyUpdates(propertyUpdates);
        // A non-null code marks the entry processed with that result. Null leaves the result code
        // and processed flag as the parent's no-arg construction set them.
        if (errorCode != null) {
            setResultCode(errorCode);
            setProcessed(true);
        }
    }
}
