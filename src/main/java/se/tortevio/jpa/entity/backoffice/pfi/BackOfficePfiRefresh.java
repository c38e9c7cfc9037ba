/*
 * PFI refresh entry, told apart by the PFI_REFRESH discriminator. It adds only the request's sign
 * to BackOfficeRefresh, which carries no data of its own.
 */
package se.tortevio.jpa.entity.backoffice.pfi;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.backoffice.pfi.PfiResultFileCompatible;
import se.tortevio.jpa.entity.backoffice.BackOfficeRefresh;

/**
 * A refresh of all ESLs ordered by a PFI refresh file, with the sign of its request.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@DiscriminatorValue("PFI_REFRESH")
public class BackOfficePfiRefresh extends BackOfficeRefresh implements PfiResultFileCompatible {

    @Column(name = "SIGN")
    private String sign;

    /**
     * Takes no error code, so unlike the other PFI entries it never starts out processed.
     */
    public BackOfficePfiRefresh(String sign) {
        this.sign = sign;
    }

    /**
     * Returns empty text, never null.
     */
    @Override
    public String getItemId() {
        // A refresh names no item, so the item column of the result file stays blank.
        return "";
    }
}
