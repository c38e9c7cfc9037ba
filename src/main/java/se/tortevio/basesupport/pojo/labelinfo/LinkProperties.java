/*
 * Holds the property values of one link, keyed by ItemPropertyId, so lookups depend on the equals
 * and hashCode of ItemPropertyId. The map is null after the no-args constructor.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * The link properties of one link, by item property.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<ItemPropertyId, String> allLinkProperties;
}
