/*
 * Maps one row of backoffice_daily_statistics: a generated id, the period as two timestamps, and
 * five counts. Every count is a primitive int, so a row made with the no-arg constructor holds
 * zeros until set.
 */
package se.tortevio.jpa.entity.backoffice.history;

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
 * Back-office activity of the commands that finished between from and to, saved nightly.
 */
@Entity
@Table(name = "backoffice_daily_statistics")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficeDailyStatistics implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * FROM_DATE and TO_DATE keep both the date and the time.
     */
    @Column(name = "FROM_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date from;

    @Column(name = "TO_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date to;

    /**
     * Queries on the entity use the field name itemsUpdates, not the column name.
     */
    @Column(name = "ITEM_UPDATES")
    private int itemsUpdates;

    @Column(name = "LABEL_UPDATES")
    private int labelUpdates;

    /**
     * Likewise, this field is queried as priceUpdated.
     */
    @Column(name = "PRICE_UPDATES")
    private int priceUpdated;

    @Column(name = "ESL_IN_STATUS_OK")
    private int eslInStatusOk;

    @Column(name = "ESL_IN_STATUS_ROAMING")
    private int eslInStatusRoaming;
}
