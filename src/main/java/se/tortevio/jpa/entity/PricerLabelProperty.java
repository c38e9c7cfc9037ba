/*
 * JPA entity for the pricerlabel_properties table: one named value of a label, with the time it
 * changed and a flag marking the value in force. Lombok gives accessors, toString and both
 * constructors.
 */
package se.tortevio.jpa.entity;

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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One value an ESL property has had. The entry flagged current is the value in force; the others
 * are its history. Equality is identity, since the current flag changes while the entry sits in
 * its label's history set.
 */
@Entity
@Table(name = "pricerlabel_properties")
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PricerLabelProperty implements Serializable {

    /**
     * A String key filled by PricerGenerator, unlike the Long ids of the other entities.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private String id;

    @Column(name = "BARCODE")
    private String barcode;

    @Column(name = "PROPERTY_NAME")
    private String name;

    @Column(name = "VALUE")
    private String value;

    /**
     * Kept as a full timestamp, so several changes on one day can still be ordered.
     */
    @Column(name = "DATE_MODIFIED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateModified;

    /**
     * A Boolean, so it can also hold null besides true and false.
     */
    @Column(name = "CURRENT")
    private Boolean current;
}
