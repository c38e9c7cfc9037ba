/*
 * Persists an ESLState as its getId integer and restores it with ESLState.getState, which receives
 * the column value as is, null included.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.ESLState;

public class ESLStateConverter implements AttributeConverter<ESLState, Integer> {

	@Override
	public Integer convertToDatabaseColumn(final ESLState attribute) {
		return attribute.getId();
	}

	@Override
	public ESLState convertToEntityAttribute(final Integer dbData) {
		return ESLState.getState(dbData);
	}

}
