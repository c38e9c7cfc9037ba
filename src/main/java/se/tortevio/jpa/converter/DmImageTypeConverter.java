/*
 * Persists a DmImageType as the integer returned by getId and rebuilds it with
 * DmImageType.resolve, so ids, not names or ordinals, are stored.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;

public class DmImageTypeConverter implements AttributeConverter<DmImageType, Integer> {

	@Override
	public Integer convertToDatabaseColumn(DmImageType attribute) {
		return attribute.getId();
	}

	@Override
	public DmImageType convertToEntityAttribute(Integer dbData) {
		return DmImageType.resolve(dbData);
	}

}
