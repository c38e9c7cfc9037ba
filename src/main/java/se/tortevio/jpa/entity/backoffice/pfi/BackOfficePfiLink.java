/*
 * PFI link entry, told apart by the PFI_LINK discriminator. It adds the row's sign to
 * BackOfficeLink, whose item id, barcode, model and property updates are private there and so are
 * set through its setters; the model lands in COMMAND_DATA1.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeLink;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * A link read from a PFI target link file, with the sign of its row. An error code found while parsing marks the entry as done
 * with that result.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_LINK")
public class BackOfficePfiLink extends BackOfficeLink implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    public BackOfficePfiLink(String sign, String itemId, String barcode, String model, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode errorCode) {
        this.sign = sign;
        setItemId(itemId);
        setBarcode(barcode);
        setModel(model);
        setPropertyUpdates(propertyUpdates);
        // A non-null code stores the link as done with that result, before it is ever saved. With
        // null, the result code and processed flag stay as the parent's no-arg construction left
        // them.
        if (errorCode != null) {
            setResultCode(errorCode);
            setProcessed(true);
        }
    }
}
