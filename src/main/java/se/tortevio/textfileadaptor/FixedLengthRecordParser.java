package se.tortevio.textfileadaptor;

import org.springframework.stereotype.Component;

/**
 * This class is responsible for parsing one line of a fixed length record.
 *
 */
@Component("FixedLengthRecordParser")
class FixedLengthRecordParser extends RecordParser {

	/**
	 * Gets the value of the item property mapped to the given field expression
	 *
	 * @param fieldValueExpression the field expression in the form '2-3'
	 * @param record               the line that is being parsed
	 * @throws IllegalRecordFormatException thrown if the record is of wrong
	 *                                      format
	 */
	@Override
	protected Object getItemPropertyValue(String fieldValueExpression, boolean isNumeric, boolean ignoreDotComma, String record) throws IllegalRecordFormatException {
		String value = "";
		try {
			// Positions are 1-based and inclusive: "2-3" gives substring(1, 3), the 2nd and 3rd
			// characters. A start of 0 or an end past the record throws
			// StringIndexOutOfBoundsException, which is wrapped below.
			int startIndex = getStartIndex(fieldValueExpression);
			int endIndex = getEndIndex(fieldValueExpression);
			value = record.substring(startIndex - 1, endIndex);
			// Zeros are stripped before dots and commas, so "0.50" becomes ".50" and then "50".
			if (isNumeric) {
				value = removeLeadingZeros(value);
			}
			if (ignoreDotComma) {
				value = removeDotComma(value);
			}
			return value;
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			throw new IllegalRecordFormatException("Illegal FixedFormat Record", e);
		}
	}

	/**
	 * Remove leading zeros from the input string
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
		// An all-zero value such as "000" becomes "".
		return index == 0 ? value : value.substring(index);
	}

	/**
	 * Remove '.' and ',' from the input string
	 */
	private String removeDotComma(String value) {
		// Example: "1.234,50" becomes "123450".
		value = value.replaceAll("\\.", "");
		value = value.replaceAll(",", "");
		return value;
	}

	private int getStartIndex(String fieldValueExpression) {
		String indexString = fieldValueExpression.split("-")[0];
		return Integer.parseInt(indexString);
	}

	private int getEndIndex(String fieldValueExpression) {
		String indexString = fieldValueExpression.split("-")[1];
		return Integer.parseInt(indexString);
	}

}
