/*
 * Maps a Boolean entity attribute to a text column and back, passing null through in both
 * directions.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

/**
 * Stores a Boolean as "1" or "0". Reading takes "1" and "true" (any case) as true, and null as
 * null.
 */
public class BooleanConverter implements AttributeConverter<Boolean, String> {

	@Override
	public String convertToDatabaseColumn(final Boolean attribute) {
		if (attribute == null) {
			return null;
		}
		// Writes "1" and "0": for example, false is written as "0" and reads back as false.
		return attribute ? "1" : "0";
	}

	@Override
	public Boolean convertToEntityAttribute(final String dbData) {
		if (dbData == null) {
			return null;
		}
		// Trims first, so " TRUE " reads as true; any other text, such as "2" or "yes", reads as
		// false, never null.
		return "1".equals(dbData.trim()) || "true".equalsIgnoreCase(dbData.trim());
	}

}
