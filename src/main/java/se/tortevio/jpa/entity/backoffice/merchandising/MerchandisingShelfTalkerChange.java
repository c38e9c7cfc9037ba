/*
 * Maps table merchandising_shelf_talker_change, with a generated id, the id of the changed item as
 * plain text, and the time of the change.
 */
package se.tortevio.jpa.entity.backoffice.merchandising;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item whose shelf talker changed since the last merchandising list; one row per item.
 */
@Entity
@Table(name = "merchandising_shelf_talker_change")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MerchandisingShelfTalkerChange implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Plain text column with no relation mapping to an item entity.
     */
    @Column(name = "ITEM_ID")
    private String itemId;

    /**
     * TIMESTAMP keeps the time of day, so two changes on the same date can still be ordered.
     */
    @Column(name = "CHANGED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date changed;
}
