/*
 * Records one ESL's outcome for a command entry in the history: its barcode, its state and when
 * transmission ended. Each row points back to its entry history through the same column the entry
 * uses for its list. The id comes from a named generator, so the constructor leaves it unset.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "backoffice_command_esl_history")
// the parent entry prints its esls, so the back reference is left out to avoid endless recursion
@ToString(exclude = "backOfficeCommandEntryHistory")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BackOfficeCommandEslHistory implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "STATE")
    @Enumerated(EnumType.STRING)
    private ESLState state;

    @Column(name = "BARCODE")
    private String barcode;

    @Column(name = "TRANSMISSION_END_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date transmissionEndTime;

    /**
     * This back reference and the entry's esls list both map BACKOFFICE_COMMAND_ENTRY_ID, so
     * either side can set the link.
     */
    @ManyToOne
    @JoinColumn(name = "BACKOFFICE_COMMAND_ENTRY_ID")
    private BackOfficeCommandEntryHistory backOfficeCommandEntryHistory;

    /**
     * Only the barcode string is kept from the ValidESLBarcode, and the entry passed in becomes
     * the owner written to the join column.
     */
    public BackOfficeCommandEslHistory(ValidESLBarcode barcode, ESLState state, BackOfficeCommandEntryHistory commandEntry, Date transmissionEndTime) {
        this.barcode = barcode.getBarcode();
        this.state = state;
        this.backOfficeCommandEntryHistory = commandEntry;
        this.transmissionEndTime = transmissionEndTime;
    }
}
