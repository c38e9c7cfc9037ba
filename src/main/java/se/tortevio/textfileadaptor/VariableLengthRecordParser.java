/*
 * Pulls one field out of a delimited record, using the field separator of the current
 * configuration. The field expression is a 1-based field number, and fields are trimmed. They can
 * optionally have leading zeros and any dots and commas removed. A non-numeric expression or an
 * out-of-range number becomes an IllegalRecordFormatException.
 */
package se.tortevio.textfileadaptor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("VariableLengthRecordParser")
class VariableLengthRecordParser extends RecordParser {


    @Override
    protected Object getItemPropertyValue(String fieldValueExpression, boolean isNumeric, boolean ignoreDotComma, String record) throws IllegalRecordFormatException {
        try {
            List<String> fieldList = getFieldList(record);

            // Example: expression "3" gives index 2, the third field; "0" gives -1, and the lookup
            // fails with IndexOutOfBoundsException.
            int fieldIndex = Integer.parseInt(fieldValueExpression) - 1;
            String value = fieldList.get(fieldIndex);

            if (value == null) {
                value = "";
            }

            if (isNumeric) {
                value = removeLeadingZeros(value);
            }

            if (ignoreDotComma) {
                value = removeDotComma(value);
            }

            return value;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalRecordFormatException("Illegal Record Format", e);
        }
    }

    /**
     * Example: "0012" becomes "12", and "000" becomes the empty string.
     */
    private String removeLeadingZeros(String value) {
        if (value == null) {
            return null;
        }
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < value.length() && chars[index] == '0') {
            index++;
        }
        return (index == 0) ? value : value.substring(index);
    }

    private String removeDotComma(String value) {
        value = value.replaceAll("[.]", "");
        value = value.replaceAll("[,]", "");
        return value;
    }

    private List<String> getFieldList(String record) {

        // The separator is read from the static current configuration, so the result depends on
        // which configuration is current at call time.
        String fieldSeparator = Configuration.getCurrentConfigData().getFieldSeparator();

        // If record ends with field separator, append a space; otherwise
        // split will not return the last (empty) field
        if (record.endsWith(fieldSeparator)) {
            // Example with ";": "a;b;" becomes "a;b; ", which splits into "a", "b", " ", and the
            // last trims to "".
            record = record + " ";
        }

        List<String> fields = new ArrayList<>();

        // The separator is placed inside a character class, so each of its characters splits on
        // its own. Empty fields in the middle, as in "a;;b", are kept as "".
        String[] records = record.split("[" + fieldSeparator + "]");

        for (int i = 0; i < records.length; i++) {
            fields.add(records[i].trim());
        }

        return fields;

    }

}
