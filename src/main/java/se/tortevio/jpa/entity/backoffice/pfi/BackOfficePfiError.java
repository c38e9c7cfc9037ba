/*
 * PFI parse error entry, told apart by the PFI_ERROR discriminator. It keeps the row's sign and
 * item id and hands the error code to the base command entry, so it is stored among real commands
 * and its item id is readable through BackOfficeItemCommand.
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
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;

/**
 * A row of a data file that could not be parsed. It is stored already processed, with its error,
 * so that the row shows in the result file.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_ERROR")
public class BackOfficePfiError extends BackOfficeCommandEntry implements PfiResultFileCompatible, BackOfficeItemCommand {

    @Column(name = "SIGN")
    private String sign;

    @Column(name = "ITEM_ID")
    private String itemId;

    public BackOfficePfiError(String sign, String itemId, ResultCode errorCode) {
        // Unlike the other PFI entries, this one passes its code through the base constructor
        // instead of calling setResultCode and setProcessed itself.
        super(errorCode);
        this.sign = sign;
        this.itemId = itemId;
    }
}
