/*
 * JPA entity for the globalparameter table, a plain name-value pair.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server property, stored as text under its name.
 */
@Entity
@Table(name = "globalparameter")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GlobalParameterEntity implements Serializable {

    /**
     * The name itself is the primary key, so there is exactly one row per name; persisting a
     * second entity with the same name fails.
     */
    @Id
    @Column(name = "PARAMETER")
    private String parameter;

    @Column(name = "VALUE")
    private String value;
}
