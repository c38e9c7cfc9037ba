/*
 * Maps one row of item_sic, linking a SIC string to an item id, and declares the JPQL named
 * queries that look rows up by SIC, list them by item id and bulk-delete them by item id. Because
 * sic is the primary key, each SIC belongs to at most one item, while an item may own many SICs.
 */
package se.tortevio.jpa.entity.item;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "item_sic")
@NamedQueries({
        // The SIC lookup yields zero or one row; the two itemid queries may match many rows, and
        // the DELETE runs as a bulk update that skips already loaded instances.
        @NamedQuery(name = "ItemManagementQueries.FindItemSicFromSIC",
                query = "SELECT i FROM ItemSic i WHERE i.sic = :sic"),
        @NamedQuery(name = "ItemManagementQueries.DeleteSicsByItemId",
                query = "DELETE FROM ItemSic i WHERE i.itemid = :itemid"),
        @NamedQuery(name = "ItemManagementQueries.FindAllItemSICsFromItemId",
                query = "SELECT i FROM ItemSic i WHERE i.itemid = :itemid")
})
@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sic", "itemid"})))
@NoArgsConstructor
@EqualsAndHashCode
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties("itemid")))
public class ItemSic implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "SIC")
    private String sic;

    // Lombok's @NonNull makes both argument constructors and the setter throw NullPointerException
    // on a null itemid; the no-argument constructor used by JPA does not check.
    @NonNull
    @Column(name = "ITEMID")
    private String itemid;

}
