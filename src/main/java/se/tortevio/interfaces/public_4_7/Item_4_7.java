/*
 * Serializable Lombok bean; the all-arguments constructor takes the item id first, then its list
 * of PropertyValue_4_7 entries.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * An item with its property values in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Item_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<PropertyValue_4_7> itemProperties;
}
