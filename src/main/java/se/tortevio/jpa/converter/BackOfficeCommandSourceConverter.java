/*
 * Stores a BackOfficeCommandSource as its enum constant name in a string column and maps the text
 * back through resolve, so the stored values follow the constant names.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.esl.backoffice.BackOfficeCommandSource;

public class BackOfficeCommandSourceConverter implements AttributeConverter<BackOfficeCommandSource, String> {
	@Override
	public String convertToDatabaseColumn(final BackOfficeCommandSource attribute) {
		return attribute.name();
	}

	@Override
	public BackOfficeCommandSource convertToEntityAttribute(final String dbData) {
		return BackOfficeCommandSource.resolve(dbData);
	}
}
