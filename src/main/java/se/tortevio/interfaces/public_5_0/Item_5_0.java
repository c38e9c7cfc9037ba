/*
 * An item id with its property values, read by getItem, getItems and getItemRange and written by
 * updateItems. Equality covers both fields, so two items differ when any property value differs.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * An item with its property values in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Item_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private List<PropertyValue_5_0> itemProperties;
}
