/*
 * Records which item id sits at which position of an ESL, together with that link's properties.
 * Lombok generates the accessors, equality and both constructors.
 */
package se.tortevio.basesupport.pojo.iteminfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;

/**
 * An item linked at a position of an ESL, with its link properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    private int position;
    private String itemId;
    private LinkProperties linkProperties;
}
