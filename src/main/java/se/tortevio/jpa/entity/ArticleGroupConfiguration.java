/*
 * JPA entity for the article_group_configuration table: a generated id and the name of the item
 * property whose values define article groups, which ArticleGroup rows reference.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item property whose values group the articles: one article group per value.
 */
@Entity
@Table(name = "article_group_configuration")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ArticleGroupConfiguration implements Serializable {

    /**
     * Generated through PricerGenerator, the same generator ArticleGroup uses.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "PROPERTY_NAME")
    private String propertyName;
}
