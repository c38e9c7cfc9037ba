/*
 * Stores a LedKeepAliveState as its getId integer and reads it back through getState; unlike the
 * battery converter, a null column goes straight to getState.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;

public class LedKeepAliveStateConverter implements AttributeConverter<LedKeepAliveState, Integer> {

	@Override
	public Integer convertToDatabaseColumn(final LedKeepAliveState attribute) {
		return attribute.getId();
	}

	@Override
	public LedKeepAliveState convertToEntityAttribute(final Integer dbData) {
		return LedKeepAliveState.getState(dbData);
	}

}
