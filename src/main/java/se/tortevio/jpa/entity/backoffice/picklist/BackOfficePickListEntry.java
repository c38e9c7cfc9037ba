/*
 * Stores one pick-list line as a property-command entry with discriminator PICK_LIST. The item ID
 * and order number are persisted columns. The six-argument constructor packs the count, pick-up
 * time, replacement flag and comment into a transient list of named property updates. That list is
 * not stored, so it is null after the no-argument constructor or after loading.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

@Entity
@DiscriminatorValue("PICK_LIST")
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode( callSuper = true )
public class BackOfficePickListEntry extends BackOfficePropertyCommandEntry implements BackOfficeItemCommand {

    /**
     * These are the names given to the property updates built in the constructor.
     */
    public static final String NUMBER_OF_ITEMS = "NUMBER_OF_ITEMS";
    public static final String PICK_UP_TIME = "PICK_UP_TIME";
    public static final String REPLACEMENT_ALLOWED = "REPLACEMENT_ALLOWED";
    public static final String COMMENT = "COMMENT";

    @Column(name = "ITEM_ID")
    private String itemId;

    /**
     * The order number is kept in the generic COMMAND_DATA1 column rather than a column of its
     * own.
     */
    @Column(name = "COMMAND_DATA1")
    private String orderNumber;


    @Transient
    private List<BackOfficePropertyUpdate> propertyUpdates;

    /**
     * The argument order differs from the order of the updates: pick-up time is the last argument
     * but becomes the second update, after the number of items.
     */
    public BackOfficePickListEntry(String itemId, String numberOfItems, String replacementAllowed, String comment, String orderNumber, String pickUpTime) {
        super();
        this.itemId = itemId;
        this.orderNumber = orderNumber;
        propertyUpdates = new ArrayList<>();
        propertyUpdates.add( new BackOfficeNamedPropertyUpdate( NUMBER_OF_ITEMS, numberOfItems ));
        propertyUpdates.add( new BackOfficeNamedPropertyUpdate( PICK_UP_TIME, pickUpTime ));
        propertyUpdates.add( new BackOfficeNamedPropertyUpdate( REPLACEMENT_ALLOWED, replacementAllowed ));
        propertyUpdates.add( new BackOfficeNamedPropertyUpdate( COMMENT, comment ));
    }
}
