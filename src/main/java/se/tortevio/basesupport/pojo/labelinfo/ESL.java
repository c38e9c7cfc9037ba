/*
 * Describes one ESL for the API: its identity, state, battery state, roaming details, link dates,
 * model, item orders and ESL properties.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemOrder;

/**
 * An ESL with its state, linked items and properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESL implements Serializable {

    private static final long serialVersionUID = 1L;

    private String barcode;
    private String type;
    private String homeSubcellId;
    private ESLState state;
    private ESLBatteryState batteryState;
    /**
     * Both lists start empty, so an ESL built with the no-args constructor never has null lists.
     * The all-args constructor stores whatever is passed, null included.
     */
    private List<ItemOrder> itemOrder = new ArrayList<>();
    private boolean preloaded;
    private ESLRoamInfo roamInfo;
    private Date firstLink;
    private Date currentLink;
    private Date lastUpdate;
    private int modelId;
    private List<PropertyValue> eslProperties = new ArrayList<>();
}
