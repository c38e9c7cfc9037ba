/*
 * Plain value object with no persistence mapping; it carries the settings used to build a
 * merchandising list.
 */
package se.tortevio.jpa.entity.backoffice.merchandising;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a new merchandising list is made of: how its items are chosen, which links they need, at
 * most how many, and optional filters on an item property that must (or must not) equal a value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MerchandisingNewListInformation implements Serializable {

    public enum GenerationType {
        CHANGES_DETECTED,
        RANDOM_SAMPLES
    }

    public enum LinkFilter {
        LINKED_AND_UNLINKED,
        LINKED,
        LINKED_WITH_GEO_POSITION
    }

    private String listName;
    private GenerationType generationType;
    private LinkFilter linkFilter;
    /**
     * A primitive int, so an instance made by the no-arg constructor asks for zero items until
     * set.
     */
    private int maxNumItems;
    /**
     * Property and value form one filter pair; the unequal pair below is a separate pair of its
     * own.
     */
    private String equalFilterProperty;
    private String equalFilterValue;
    private String unequalFilterProperty;
    private String unequalFilterValue;
}
