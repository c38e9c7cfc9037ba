/*
 * Maps a poster_template row holding a template text for a model id plus a type string. The id has
 * no setter, so only JPA or the all-args constructor sets it.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "poster_template")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id","modelid","template","type"} )))
public class PosterDesignEntity implements Serializable {
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    @Setter(AccessLevel.NONE)
    private int id;

    @Column(name = "MODELID")
    private int modelid;

    // Large object column: 8 * 1024 * 1024 gives a declared length of 8388608 characters.
    @Lob
    @Column(name="TEMPLATE",length=8 * 1024 * 1024)
    private String template;

    @Column(name = "TYPE")
    private String type;
}
