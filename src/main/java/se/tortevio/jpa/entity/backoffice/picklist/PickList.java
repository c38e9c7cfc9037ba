/*
 * Persisted click-and-collect order holding its order number, its created, changed and pick-up
 * times, a status, an output file name and its items. The items are read eagerly, right when the
 * list is loaded, through a separate select. Because every operation cascades to them, saving,
 * merging or deleting the list does the same to its items.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A click-and-collect order. The list owns its items: their PICK_LIST_ID is written from here, so
 * items saved with the list need no back-reference.
 */
@Entity
@Table(name = "pick_list")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PickList implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Plain text column; nothing here makes it unique.
     */
    @Column(name = "ORDER_NUMBER")
    private String orderNumber;

    @Column(name = "CREATED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * Kept apart from CREATED so an update can record its time without losing the creation time.
     */
    @Column(name = "CHANGED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date changed;

    @Column(name = "PICK_UP_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date pickUpTime;

    /**
     * Stored as the constant's name, so renaming a PickListStatus constant leaves existing rows
     * unreadable.
     */
    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private PickListStatus status;

    /**
     * Plain text; nothing here fills it in.
     */
    @Column(name = "OUTPUT_FILE_NAME")
    private String outputFileName;

    /**
     * orphanRemoval means an item taken out of this list has its row deleted on flush.
     * FetchMode.SELECT loads the items in a second query instead of a join, so loading one list
     * does not produce a repeated list row for each item.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "PICK_LIST_ID", nullable = false)
    private List<PickListItem> items;
}
