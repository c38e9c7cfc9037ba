/*
 * Persists a ProtocolSpecification as its constant name in a string column and resolves it back
 * from that text. The @Converter annotation lets the JPA provider discover it.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import se.tortevio.esl.protocol.ProtocolSpecification;

@Converter
public class ProtocolConverter implements AttributeConverter<ProtocolSpecification, String> {

	@Override
	public String convertToDatabaseColumn(final ProtocolSpecification attribute) {
		return attribute.name();
	}

	@Override
	public ProtocolSpecification convertToEntityAttribute(final String dbData) {
		return ProtocolSpecification.resolve(dbData);
	}

}
