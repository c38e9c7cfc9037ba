/*
 * JPA entity for the geo_store table: a generated id, the creation time and two large text columns
 * holding the map and the routing as JSON.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved store map, as JSON, with its routing (JSON) when it was published.
 */
@Entity
@Table(name = "geo_store")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GeoStoreEntity implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Lob columns, so the JSON is not limited to an ordinary column length.
     */
    @Lob
    @Column(name = "MAP")
    private String map;

    /**
     * Kept as a full timestamp, so the time of day is stored, not only the date.
     */
    @Column(name = "CREATED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Lob
    @Column(name = "ROUTING")
    private String routing;
}
