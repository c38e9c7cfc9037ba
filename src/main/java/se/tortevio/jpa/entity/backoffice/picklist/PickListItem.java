/*
 * Persisted line of a pick list, holding the ordered item id and count, whether a replacement is
 * allowed, a comment, the ids actually picked and the pick time. The picked ids live in their own
 * table and are read eagerly in a separate select. The back reference to the list is left out of
 * equals, hashCode and toString; since PickList's @Data includes its items, printing or hashing a
 * list would otherwise recurse between list and item.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One ordered item of a pick list, with the ids actually picked for it.
 */
@Entity
@Table(name = "pick_list_item")
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = "pickList")
@ToString(exclude = "pickList")
public class PickListItem implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "ITEM_ID")
    private String itemId;

    /**
     * A primitive int, so an item made by the no-arg constructor orders zero until set.
     */
    @Column(name = "NUMBER_OF_ITEMS")
    private int numberOfItems;

    /**
     * Primitive, so it defaults to false.
     */
    @Column(name = "ALLOW_REPLACEMENT")
    private boolean allowReplacement;

    @Column(name = "COMMENT")
    private String comment;

    /**
     * Each picked id is one row of pick_list_actual_item, keyed by PICK_LIST_ITEM_ID. No order
     * column is mapped, so the stored rows carry no position.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "pick_list_actual_item", joinColumns = @JoinColumn(name = "PICK_LIST_ITEM_ID"))
    @Column(name = "ACTUAL_ITEM_ID")
    private List<String> actualItemIds;

    /**
     * Holds both date and time; it stays null until set.
     */
    @Column(name = "PICK_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date pickTime;

    /**
     * Read-only side of the list's items; the list writes the column.
     */
    @ManyToOne
    @JoinColumn(name = "PICK_LIST_ID", insertable = false, updatable = false)
    private PickList pickList;
}
