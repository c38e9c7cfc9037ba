/*
 * Maps one row of the webuiconfig table, holding a category, key, value and ordinal for a UI
 * configuration setting. Rows are built from a commons-level descriptor plus a separately supplied
 * value and ordinal, and are read back through getters.
 */
package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import se.tortevio.commons.web.ConfigurationCategory;

@Entity
@Table(name = "webuiconfig")
public class UiConfiguration {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    @JsonIgnore
    private int id;

    @Column(name = "CATEGORY")
    private String category;

    @Column(name = "KEYNAME")
    private String key;

    @Column(name = "VALUE")
    private String value;

    @Column(name = "ORDINAL")
    private int ordinal;

    /**
     * The category is stored as text and turned back into the enum here.
     */
    public ConfigurationCategory getCategory(){
        // valueOf matches the stored text against constant names exactly, so any other stored text
        // throws IllegalArgumentException.
        return ConfigurationCategory.valueOf(this.category);
    }

    /**
     * Category and key come from the descriptor, while value and ordinal are given separately. The
     * id is left for the generator.
     */
    public UiConfiguration(se.tortevio.commons.web.UiConfiguration uc, String value, int ordinal) {

        this.category = uc.getCategory().getName();
        this.key = uc.getKey();
        this.value = value;
        this.ordinal = ordinal;
    }

    /**
     * No-argument constructor used by JPA when loading rows.
     */
    public UiConfiguration(){}

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
