/*
 * Full view of one label, returned by getESL and getLinkedESLs and sent back in
 * updateEslProperties and updateLinkProperties. It nests ItemOrder_5_0 entries for linked items,
 * an ESLRoamInfo_5_0 and PropertyValue_5_0 pairs.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A label with its state, links and properties in the 5.0 API; enum states are sent as their ordinal.
 */
@Data
@NoArgsConstructor
public class ESL_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    private String type;
    private String homeSubcellId;
    /**
     * Ordinals held as int, so 0 means both the first constant and a field that was never filled.
     */
    private int state;
    private int batteryState;
    private List<ItemOrder_5_0> itemOrder;
    private boolean preloaded;
    private ESLRoamInfo_5_0 roamInfo;
    private Date firstLink;
    private Date currentLink;
    private Date lastUpdate;
    private int modelId;
    private List<PropertyValue_5_0> eslProperties;
}
