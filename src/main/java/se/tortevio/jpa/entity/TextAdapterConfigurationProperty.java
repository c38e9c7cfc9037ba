/*
 * Stores one field rule of a text adapter setup as a row tied to its owning configuration through
 * TABID. A rule is the item property, the field expression, and its numeric and separator flags.
 */
package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.textfileadaptor.FieldProperty;

@Entity
@Table(name = "TEXTADAPTERFIELDPROPERTIES")
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id",
    "configuration",
    "itemProperty",
    "isNumeric",
    "fieldExpression",
    "ignoreDotComma",
    "sicSeparator"})))
public class TextAdapterConfigurationProperty implements Serializable {

    // This is null until persisted and is left out of JSON, so a serialized row carries no key.
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    @JsonIgnore
    private Long id;
    // Back-reference to the owner; left out of toString/equals/hashCode to avoid cycling through it
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TABID")
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private TextAdapterConfiguration configuration;
    @Column(name = "ITEMPROPERTY")
    private String itemProperty;
    // Lombok generates the accessors isNumeric() and setNumeric(), which the owner's asConfigData
    // calls, while the ConstructorProperties name stays "isNumeric".
    @Column(name = "ISNUMERIC")
    private boolean isNumeric;
    @Column(name = "FIELDEXPRESSION")
    private String fieldExpression;
    @Column(name = "IGNOREDOTCOMMA")
    private boolean ignoreDotComma;
    @Column(name = "SICSEPARATOR")
    private String sicSeparator;

    // Copies only the five value fields. Both id and configuration stay null, so the caller must
    // set the owner, as TextAdapterConfiguration does.
    public TextAdapterConfigurationProperty(final FieldProperty fieldProperty) {
        itemProperty = fieldProperty.getItemProperty();
        isNumeric = fieldProperty.isNumeric();
        fieldExpression = fieldProperty.getFieldExpression();
        ignoreDotComma = fieldProperty.isIgnoreDotComma();
        sicSeparator = fieldProperty.getSicSeparator();
    }
}
