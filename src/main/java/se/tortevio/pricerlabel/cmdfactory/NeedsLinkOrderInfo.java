package se.tortevio.pricerlabel.cmdfactory;

import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;

/**
 * Receives a map from link position to item, plus per-link properties. Positions whose item no
 * longer exists may be absent. Either setter may reject the link count, which fails the label.
 */
public interface NeedsLinkOrderInfo {

    /**
     * Sets the link order needed by this command. </br>
     * 
     * @param linkOrder the link order to resolve
     * @throws UnsupportedNumberOfLinksException 
     */
    void setLinkOrder(Map<Integer, Item> linkOrder) throws UnsupportedNumberOfLinksException;

    /**
     * Sets the link properties for every link in use by this ESL. </br>
     * 
     * @param linkProperties the links properties for this command
     * @throws UnsupportedNumberOfLinksException 
     */
    void setLinkProperties(Map<Integer, LinkProperties> linkProperties) throws UnsupportedNumberOfLinksException;

}
