/*
 * Maps a row of eclink, which links an item id to a numeric plId with an order, a model id and a
 * visibility flag. Extra name/value properties live in the eclink_properties table and are exposed
 * as a map. The map is loaded eagerly together with the link.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "eclink")
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "itemId", "linkOrder", "plId", "modelId", "visible", "linkProperties"})))
public class LinkEntity implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "LINITEMIDREF")
    private String itemId;

    @Column(name = "LINK_ORDER")
    private int linkOrder;

    @Column(name = "LINPLIDREF")
    private long plId;

    @Column(name = "ECMODEL_ID")
    private int modelId;

    @Column(name = "VISIBLE")
    private boolean visible;

    // Each map entry is one eclink_properties row keyed by ECLINK_ID and PROPERTY_NAME, so a link
    // holds at most one value per property name. Eager fetching means the map is already filled
    // when the link is returned.
    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "PROPERTY_NAME")
    @Column(name = "VALUE")
    @CollectionTable(name = "eclink_properties", joinColumns = @JoinColumn(name = "ECLINK_ID"))
    private Map<String, String> linkProperties;
}
