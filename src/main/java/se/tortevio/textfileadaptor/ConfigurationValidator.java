package se.tortevio.textfileadaptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;

/**
 * Encapsulates validation logic for the configuration to insure the user
 * doesn't enter an invalid configuration.
 *
 */
@Component("ConfigurationValidator")
public class ConfigurationValidator {

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    /**
     * Validate the entire configuration data.
     *
     * @throws InvalidConfigurationException if configuration is not valid
     */
    public boolean validate(ConfigData configData) throws InvalidConfigurationException {
        // Checks run in this order and only the first failing one is reported; a configuration
        // that passes all of them returns true.
        if (isFixedLength(configData) && !areFieldExpressionsFixedLength(configData)) {
            throw new InvalidConfigurationException("For fixed length format, field expression must be of type '1-2'");
        } else if (isVariableLength(configData) && !areFieldExpressionsVariableLength(configData)) {
            throw new InvalidConfigurationException("For variable length format, field expression must be an integer index");
        } else if (!isItemIdProvidedInIPFEMap(configData)) {
            throw new InvalidConfigurationException("ItemId must be present in the Item Property Field");
        } else if (this.isFieldPropertyListAmbiguous(configData)) {
            String ambiguousEntry = this.getAmbiguousEntry(configData);
            throw new InvalidConfigurationException("Ambiguous entries exist in the list of field properties- " + ambiguousEntry);
        } else if (isScanModeFtpServer(configData)) {
            try {
                new URL(configData.getFtpDirectory());
            } catch (MalformedURLException e) {
                throw new InvalidConfigurationException("The FTP Directory is not a valid URL");
            }
        }
        return true;
    }

    /**
     * Detect and return the ambiguous entry
     */
    private String getAmbiguousEntry(ConfigData configData) {
        // Lists the repeated item properties. Removing one occurrence of each distinct entry
        // leaves only the extra copies, e.g. [A, B, A, A] leaves [A, A], giving "AA" with no
        // separator.
        ArrayList<FieldProperty> list = configData.getFieldProperties();
        List<FieldProperty> listOfAmbiguousFieldProperties = new ArrayList<FieldProperty>(list);
        // FieldProperty equality uses only the item property, so this set keeps one entry per item
        // property.
        Set<FieldProperty> setOfNonAmbiguousFieldProps = new HashSet<FieldProperty>(list);

        Iterator<FieldProperty> iterator = setOfNonAmbiguousFieldProps.iterator();
        while (iterator.hasNext()) {
            listOfAmbiguousFieldProperties.remove(iterator.next());
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < listOfAmbiguousFieldProperties.size(); i++) {
            FieldProperty fieldProperty = listOfAmbiguousFieldProperties.get(i);
            // SIC entries may repeat, so they are left out of the message.
            if (!fieldProperty.isSicProperty()) {
                buffer.append(fieldProperty.getItemProperty());
            }
        }
        return buffer.toString();
    }

    /**
     * Detect duplicate entries the list of field properties.
     */
    private boolean isFieldPropertyListAmbiguous(ConfigData configData) {
        Map<ItemPropertyId, String> map = configData.getItemPropertyFieldExpressionMap();
        List<FieldProperty> list = configData.getFieldProperties();
        // SIC entries are not counted against the map. With 4 field properties, 1 of them SIC, the
        // map must hold exactly 3 keys; any other size counts as ambiguous.
        int numSicFields = 0;
        for (FieldProperty property : list) {
            numSicFields += property.isSicProperty() ? 1 : 0;
        }
        return (map.size() != (list.size() - numSicFields));
    }

    /**
     * Tells whether the item id is present in the Item Property field expression map
     */
    private boolean isItemIdProvidedInIPFEMap(ConfigData configData) {

        Set<ItemPropertyId> itemProperties = configData.getItemPropertyFieldExpressionMap().keySet();
        return itemProperties.contains(itemPropertyService.getProperty(SystemDefinedItemProperty.ITEMID).getId());
    }

    /**
     * Field expression should be an integer index for variable length record
     * @return true if field expressions are an integer index
     */
    private boolean areFieldExpressionsVariableLength(ConfigData configData) {
        // Every value must parse as an int, e.g. "3" passes and "3-5" fails. An empty map passes.
        try {
            Collection<String> fieldExpressions = configData.getItemPropertyFieldExpressionMap().values();
            Iterator<String> iterator = fieldExpressions.iterator();
            while (iterator.hasNext()) {
                String fieldExpression = iterator.next();
                Integer.parseInt(fieldExpression);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Field expression should be of type '1-2' for fixed length record
     * @return true if field expressions are of type '1-2'
     */
    private boolean areFieldExpressionsFixedLength(ConfigData configData) {
        // Only checks that each value contains a hyphen. The bounds are parsed later, per record,
        // by FixedLengthRecordParser.
        Collection<String> fieldExpressions = configData.getItemPropertyFieldExpressionMap().values();
        Iterator<String> iterator = fieldExpressions.iterator();
        while (iterator.hasNext()) {
            String fieldExpression = iterator.next();
            if (fieldExpression.indexOf("-") == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether record format of the configuration is fixed length
     */
    private boolean isFixedLength(ConfigData configData) {
        // Uses the same format codes that DataFileParser.startParsing dispatches on.
        return configData.getRecordFormat() == 1;
    }

    /**
     * Tells whether record format of the configuration is variable length
     */
    private boolean isVariableLength(ConfigData configData) {
        return configData.getRecordFormat() == 0;
    }

    /**
     * Tells whether the configured scan mode is ftp_server
     */
    private boolean isScanModeFtpServer(ConfigData configData) {
        return configData.getScanMethod() == 1;
    }

}
