/*
 * Serializable Lombok pair; the all-arguments constructor takes the position first, then the item
 * id, following field order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * An item linked to a label, and its position on the label, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemOrder_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int position;
    private String itemId;
}
