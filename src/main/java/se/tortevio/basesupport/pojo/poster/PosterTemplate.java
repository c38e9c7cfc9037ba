/*
 * Serializable value of a template name and an item count, with Lombok accessors, equals, hashCode
 * and both constructors.
 */
package se.tortevio.basesupport.pojo.poster;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A poster template: its name and how many items it shows.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Stays 0 after the no-args constructor until set.
     */
    private int numberOfItems;
}
