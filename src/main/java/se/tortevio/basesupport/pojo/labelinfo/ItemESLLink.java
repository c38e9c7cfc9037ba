/*
 * Pairs an ESL barcode with the list of item ids linked to it. Lombok generates the accessors,
 * equality and constructors.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ESL barcode and the ids of the items linked to it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemESLLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    private List<String> itemId;
}
