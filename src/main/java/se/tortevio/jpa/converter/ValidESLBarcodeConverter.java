/*
 * Stores a ValidESLBarcode as its raw barcode string and, when an entity loads, rebuilds it
 * through the constructor that checks the barcode.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Converter
public class ValidESLBarcodeConverter implements AttributeConverter<ValidESLBarcode, String> {

	@Override
	public String convertToDatabaseColumn(final ValidESLBarcode barcode) {
		return barcode.getBarcode();
	}

	@Override
	public ValidESLBarcode convertToEntityAttribute(final String barcode) {
		try {
			return new ValidESLBarcode(barcode);
		} catch (final InvalidBarcodeException e) {
			// convertToEntityAttribute cannot throw the checked exception, so a stored value that
			// fails the check surfaces as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException("Illegal barcode found in db");
		}
	}

}
