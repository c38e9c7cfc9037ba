package se.tortevio.textfileadaptor;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.item.ItemProxy;

/**
 * Parses records into DataRecords holding item property values.
 */
public abstract class RecordParser
{

    private static final Logger log = LogManager.getLogger(RecordParser.class);

    @Autowired
    protected ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private ItemProxy itemProxy;
    int itemIdLength;

    /**
     * The item id length is read once after injection, and later changes are not seen.
     */
    @PostConstruct
    public void init()
    {
        // Cache the item id length
        this.itemIdLength = itemProxy.getItemIdLength();

    }

    /**
     * This returns null for a blank line, a record with status false when a field cannot be
     * extracted, and otherwise the filled record.
     */
    public DataRecord parse(String record)
    {
        // Return null if the per-line parsing is called with an empty line.
        if (record == null || record.trim().equals(""))
        {
            return null;
        }

        // Create an empty data record
        DataRecord dataRecord = new DataRecord();
        Object itemPropertyValueRaw;
        String itemPropertyValue;
        // Fields are processed in the configured order. The first failing field stops parsing, and
        // values already added are kept.
        for (FieldProperty p : Configuration.getCurrentConfigData().getFieldProperties())
        {
            itemPropertyValueRaw = null;
            itemPropertyValue = null;

            // Extract field value from the record at the position indicated
            // by the fieldExpression.
            try
            {
                itemPropertyValueRaw = this
                        .getItemPropertyValue(p.getFieldExpression(), p.isNumeric(), p.isIgnoreDotComma(), record);
                // The cast fails for any value that is not a String.
                itemPropertyValue = (String) itemPropertyValueRaw;
            }
            catch (IllegalRecordFormatException e)
            {
                // Mark the record as failed and stop parsing it
                dataRecord.setStatusOK(false);
                return dataRecord;
            }

            if (itemPropertyValue == null)
            {
                // Mark the record as failed and stop parsing it
                dataRecord.setStatusOK(false);
                return dataRecord;
            }

            // Convert to ItemProperty
            ItemPropertyId itemPropertyId = itemPropertyService.getProperty(p.getItemProperty()).getId();

            // Checks if value is short enough to cut
            int itemSize = itemPropertyId.getSize();

            // The item id is limited by the length from ItemProxy, not by the property's own size.
            if (itemPropertyId.equals(SystemDefinedItemProperty.ITEMID.getDefaultItemPropertyId()))
            {
                // ItemId is special and have different size
                itemSize = this.itemIdLength;
            }
            // Date-time values are never cut. For example, with size 10, "ABCDEFGHIJKL" becomes
            // "ABCDEFGHIJ", and the record stays OK.
            if (itemPropertyValue.length() > itemSize && !itemPropertyId.isDateTime())
            {
                // This property is too long => cut value to property size

                itemPropertyValue = itemPropertyValue.substring(0, itemSize);
                dataRecord.setStatusOK(true);
            }

            // Only the exact name "SIC_#" selects SIC handling. These values go to the SIC list,
            // not to the property values.
            if (p.getItemProperty().equals("SIC_#"))
            { // add to existing SIC

                String[] sics;
                dataRecord.createSicList();

                // If configuration is set to have a separator between the SICs and this separator
                // is used

                if (p.getSicSeparator() != null && !p.getSicSeparator().isEmpty())
                {
                    // The separator is quoted, so it is matched literally. For example, "|" splits
                    // "111|222||333" into "111", "222", "" and "333".
                    sics = itemPropertyValue.split(Pattern.quote(p.getSicSeparator()));

                }
                else
                { // No separator configured => the whole value is one SIC

                    sics = new String[] { itemPropertyValue };
                }

                for (String sic : sics)
                {
                    if (sic.isEmpty())
                    { // Empty sics are ignored
                        continue;
                    }
                    // Each SIC is cut to the item id length.
                    int sicSize = this.itemIdLength;
                    if (sic.length() > sicSize)
                    {
                        sic = sic.substring(0, sicSize);
                        dataRecord.setStatusOK(true);
                    }

                    dataRecord.addSic(sic);
                }

            }
            else
            {
                // Other properties are stored as they are
                dataRecord.addItemPropertyValue(itemPropertyId, itemPropertyValue);
            }
        }
        return dataRecord;
    }

    /**
     * @param fieldExpression
     *            the expression to use for finding the field value.
     * @param isNumeric
     *            if the property is numeric, such as a price
     * @param isIgnoreDotComma
     *            if the property can be a numeric value that should be parsed without dot/comma
     *            regardless of the configured locale, e.g. an item id
     * @param record
     *            the record to extract from
     * @return the value, or null if it can not be found
     * @throws IllegalRecordFormatException
     */
    protected abstract Object getItemPropertyValue(
            String fieldExpression,
            boolean isNumeric,
            boolean isIgnoreDotComma,
            String record)
            throws IllegalRecordFormatException;
}
