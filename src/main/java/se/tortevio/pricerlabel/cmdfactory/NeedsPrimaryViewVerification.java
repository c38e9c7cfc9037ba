package se.tortevio.pricerlabel.cmdfactory;

import java.util.Map;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.eslconfig.configpojo.ESLModel;

/**
 * A command that implements NeedsPrimaryViewVerification is indicating that the command needs the
 * 'getEslModel' and 'getLinkOrder' return values to be populated.
 */
public interface NeedsPrimaryViewVerification {

    /**
     * Read after injection; the implementing command must also be NeedsModelInfo and
     * NeedsLinkOrderInfo, or inject fails.
     */
    ESLModel getEslModel();

    Map<Integer, Item> getLinkOrder();

}
