/*
 * Serves as a key of the driver field maps. Jackson creates it through the annotated constructor
 * from a JSON object with a name property.
 */
package se.tortevio.pricerlabel.driver;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;

/**
 * A segment field name, equal to any other with the same name.
 */
@EqualsAndHashCode
public class SegmentFieldNameImpl implements SegmentFieldName, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	@JsonCreator
	public SegmentFieldNameImpl(@JsonProperty("name") String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Gives the bare name, so it prints as the field name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
