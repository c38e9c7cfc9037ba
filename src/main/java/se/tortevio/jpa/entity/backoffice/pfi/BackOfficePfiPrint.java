/*
 * PFI print entry, told apart by the PFI_PRINT discriminator. It adds the row's sign to an
 * inherited print request and sets the item id and property updates through the inherited setters,
 * so one constructor call turns a parsed row into an entry.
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
import se.tortevio.jpa.entity.backoffice.BackOfficePrint;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * A print request read from a PFI file, with the sign of its row. An error code found while parsing marks the entry as done
 * with that result.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_PRINT")
public class BackOfficePfiPrint extends BackOfficePrint implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    public BackOfficePfiPrint(String sign, String itemId, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode errorCode) {
        this.sign = sign;
        setItemId(itemId);
        setPropertyUpdates(propertyUpdates);
        // A non-null code stores the print as done with that result. Null leaves the result code
        // and processed flag as the parent's no-arg construction set them.
        if (errorCode != null) {
            setResultCode(errorCode);
            setProcessed(true);
        }
    }
}
