/*
 * Keeps a persisted snapshot of one back office command entry under its parent command history.
 * The constructor copies the entry's id and result code and records the entry's concrete class
 * name as its type. It fills the item id and barcode only when the entry implements the matching
 * interface. ESL history rows hang off it through a shared join column and are loaded and saved
 * along with it.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeEslCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;

@Entity
@Table(name = "backoffice_command_entry_history")
@ToString(exclude = "backOfficeCommandHistory")
@EqualsAndHashCode(exclude = "esls")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BackOfficeCommandEntryHistory implements Serializable {

    /**
     * Not generated: the id reuses the source entry's id, so it must be set before persisting, as
     * the entry constructor does.
     */
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "RESULT_CODE")
    @Enumerated(EnumType.STRING)
    private ResultCode resultCode;

    @Column(name = "BARCODE")
    private String barcode;

    @Column(name = "ITEM_ID")
    private String itemId;

    /**
     * Neither this count nor the price change flag is set by the entry constructor, so they stay 0
     * and false until set elsewhere.
     */
    @Column(name = "LABELS_AFFECTED")
    private int labelsAffected;

    @Column(name = "PRICE_CHANGE")
    private boolean priceChange;

    /**
     * Eager fetch with cascade ALL means loading, saving or removing an entry does the same to all
     * its ESL rows.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BACKOFFICE_COMMAND_ENTRY_ID")
    private List<BackOfficeCommandEslHistory> esls;

    @ManyToOne
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private BackOfficeCommandHistory backOfficeCommandHistory;

    public BackOfficeCommandEntryHistory(BackOfficeCommandEntry entry, BackOfficeCommandHistory backOfficeCommandHistory) {
        this.id = entry.getId();
        this.resultCode = entry.getResultCode();
        this.backOfficeCommandHistory = backOfficeCommandHistory;
        // For a BackOfficeUnlink entry, the type becomes "BackOfficeUnlink".
        this.type = entry.getClass().getSimpleName();
        // An entry implementing neither interface leaves itemId and barcode null, while
        // BackOfficeUnlink implements both, so both get filled.
        if (entry instanceof BackOfficeItemCommand)
            this.itemId = ((BackOfficeItemCommand) entry).getItemId();
        if (entry instanceof BackOfficeEslCommand)
            this.barcode = ((BackOfficeEslCommand) entry).getBarcode();
    }

}
