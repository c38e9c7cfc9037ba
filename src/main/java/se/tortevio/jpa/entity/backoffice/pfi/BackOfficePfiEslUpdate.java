/*
 * PFI ESL update entry, told apart by the PFI_ESL_UPDATE discriminator. It adds the row's sign to
 * an inherited ESL update and is built in one step from a parsed row, with the barcode and
 * property updates set through the inherited setters.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeEslUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * An ESL update read from a PFI file, with the sign of its row. An error code found while parsing marks the entry as done
 * with that result.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_ESL_UPDATE")
public class BackOfficePfiEslUpdate extends BackOfficeEslUpdate implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    public BackOfficePfiEslUpdate(String sign, String barcode, List<BackOfficePropertyUpdate> propertyUpdates, ResultCode errorCode) {
        this.sign = sign;
        setBarcode(barcode);
        setPropertyUpdates(propertyUpdates);
        // A non-null code stores the entry as already done with that result. With null, the result
        // code and processed flag stay as the parent's no-arg construction left them.
        if (errorCode != null) {
            setResultCode(errorCode);
            setProcessed(true);
        }
    }

    /**
     * Returns empty text, never null, whatever the inherited type would report.
     */
    @Override
    public String getItemId() {
        // Rows of this command name no item, so the item column of the result file stays blank.
        return "";
    }
}
