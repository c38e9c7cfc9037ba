/*
 * One entry of ESL_5_0.itemOrder: which item sits at which position, with the properties of that
 * link. The all-args order is position, itemId, linkProperties.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * An item linked to a label, its position on the label and its link properties, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemOrder_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int position;
    private String itemId;
    private List<PropertyValue_5_0> linkProperties;
}
