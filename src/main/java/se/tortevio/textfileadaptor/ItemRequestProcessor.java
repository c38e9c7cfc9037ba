/*
 * Converts one parsed record, a map from item property id to value, into an item update saved
 * under the given back office command. When the item id is missing or longer than 255 characters,
 * it saves an error entry instead. The property ids it uses are looked up once, on first use, and
 * cached. processRequest changes the caller's map: it may add an update time, and
 * createItemUpdateRequest removes the item id entry, which must be present.
 */
package se.tortevio.textfileadaptor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiError;

@Component("ItemRequestProcessor")
public class ItemRequestProcessor
{

    private static final Logger log = LogManager.getLogger(ItemRequestProcessor.class);

    private ItemPropertyId ITEM_ID_IDENTIFIER;
    private ItemPropertyId PFI_UPDATE_TIME;
    private ItemPropertyId SIC_NUMBER;

    private final ItemPropertyServiceInternal itemPropertyService;
    private final BackOfficeServiceInternal backOfficeService;

    @Autowired
    public ItemRequestProcessor(ItemPropertyServiceInternal itemPropertyService,
            BackOfficeServiceInternal backOfficeService)
    {
        this.backOfficeService = backOfficeService;
        this.itemPropertyService = itemPropertyService;
    }

    private void initialize()
    {
        // Only the first field is checked because all three are set together.
        if (this.ITEM_ID_IDENTIFIER == null)
        {
            this.ITEM_ID_IDENTIFIER = itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId();
            this.PFI_UPDATE_TIME = itemPropertyService.getProperty(SystemDefinedItemProperty.PFI_UPDATE_TIME).getId();
            this.SIC_NUMBER = itemPropertyService.getProperty(SystemDefinedItemProperty.SIC_NUMBER).getId();
        }
    }

    void processRequest(Map<ItemPropertyId, String> itemPropertiesMap, List<String> sics,
            BackOfficeCommand bc)
    {
        this.initialize();
        // For a null or empty map nothing is saved, not even an error entry.
        if (itemPropertiesMap == null || itemPropertiesMap.isEmpty())
        {
            return;
        }

        String itemID = itemPropertiesMap.get(this.ITEM_ID_IDENTIFIER);
        if (itemID == null)
        {
            // ItemId not found for the record
            log.info("I52010 : ItemId not found for the record. Record Rejected" + itemPropertiesMap.toString());
            BackOfficeCommandEntry commandEntry = new BackOfficePfiError("0001", "", ResultCode.ERROR_SYNTAX_ERROR);
            commandEntry.setBackOfficeCommand(bc);
            backOfficeService.save(commandEntry);
            return;
        }

        itemID = itemID.trim();
        // Length is counted after trimming; a 300-character id is rejected with an error entry
        // holding its first 255 characters, and no item update is saved.
        if (itemID.length() > 255)
        {
            BackOfficeCommandEntry commandEntry = new BackOfficePfiError("0001", itemID.substring(0, 255),
                    ResultCode.ERROR_TRUNCATED);
            commandEntry.setBackOfficeCommand(bc);
            backOfficeService.save(commandEntry);
            return;
        }

        // An update time already in the record is kept; otherwise the current local time is added
        // as yyyy-MM-dd HH:mm:ss on a 24-hour clock.
        if (!itemPropertiesMap.containsKey(this.PFI_UPDATE_TIME))
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String now = sdf.format(Calendar.getInstance().getTime());
            itemPropertiesMap.put(PFI_UPDATE_TIME, now);
        }

        BackOfficeItemUpdate backofficeItemUpdate = this.createItemUpdateRequest(itemPropertiesMap, sics);

        log.debug("D52030 : Adding request to Item subsystem " + itemPropertiesMap);
        backofficeItemUpdate.setBackOfficeCommand(bc);
        backOfficeService.save(backofficeItemUpdate);

    }

    BackOfficeItemUpdate createItemUpdateRequest(Map<ItemPropertyId, String> itemProperties, List<String> sics)
    {
        this.initialize();
        // Removing the id keeps it out of the property updates built below; trim needs the entry
        // to exist, which processRequest checks first.
        String itemID = itemProperties.remove(this.ITEM_ID_IDENTIFIER).trim();

        List<BackOfficePropertyUpdate> propertyUpdates = new ArrayList<>();

        for (Map.Entry<ItemPropertyId, String> e : itemProperties.entrySet())
        {
            // Every remaining entry, including any added update time, is sent keyed by its
            // property number.
            propertyUpdates.add(new BackOfficeNumberedPropertyUpdate(e.getKey().getNumber(), e.getValue()));
        }
        // All SICs go into a single SIC number update joined by spaces, so A1 and B2 become A1 B2;
        // a null or empty list adds no update.
        if (sics != null && sics.size() > 0)
        {
            propertyUpdates.add(new BackOfficeNumberedPropertyUpdate(this.SIC_NUMBER.getNumber(),
                    sics.stream().collect(Collectors.joining(" "))));
        }
        return new BackOfficeItemUpdate(itemID, propertyUpdates);

    }

}
