/*
 * JPA entity for the article_group table: one group per value of the property named by its
 * configuration, with label count, position and shape text and a submitted flag. Lombok generates
 * accessors, equality over all fields and both constructors.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The articles sharing one value of a configured property, with the (obfuscated) position and
 * shape of their labels in the store and whether the group has been sent to the cloud.
 */
@Entity
@Table(name = "article_group")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArticleGroup implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Many groups point at one configuration; JPA loads a ManyToOne eagerly by default.
     */
    @ManyToOne
    @JoinColumn(name = "ARTICLE_GROUP_CONFIGURATION_ID")
    private ArticleGroupConfiguration articleGroupConfiguration;

    /**
     * The property value this group stands for, compared against the property named in the
     * configuration.
     */
    @Column(name = "PROPERTY_VALUE")
    private String propertyValue;

    /**
     * Kept as a full timestamp, so the time of day is stored, not only the date.
     */
    @Column(name = "CREATED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    /**
     * A primitive, so a new group starts with 0 labels.
     */
    @Column(name = "NUMBER_OF_LABELS")
    private int numberOfLabels;

    /**
     * Large object columns, so position and shape text is not limited to an ordinary column
     * length.
     */
    @Lob
    @Column(name = "POSITION")
    private String position;

    @Lob
    @Column(name = "SHAPE")
    private String shape;

    /**
     * A primitive, so a new group starts as not submitted.
     */
    @Column(name = "SUBMITTED")
    private boolean submitted;
}
