/*
 * Persists an ESLBatteryState as its integer id and reads it back through
 * ESLBatteryState.getState.
 */
package se.tortevio.jpa.converter;

import javax.persistence.AttributeConverter;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;

public class ESLBatteryStateConverter implements AttributeConverter<ESLBatteryState, Integer> {

	@Override
	public Integer convertToDatabaseColumn(final ESLBatteryState attribute) {
		return attribute.getId();
	}

	@Override
	public ESLBatteryState convertToEntityAttribute(final Integer dbData) {
		// A NULL column reads as UNKNOWN instead of being passed to getState.
		if (dbData == null) {
			return ESLBatteryState.UNKNOWN;
		}
		
		return ESLBatteryState.getState(dbData);
	}

}
