/*
 * Jackson builds a SegmentFieldNameImpl whenever this interface type is deserialized, as the
 * annotation directs.
 */
package se.tortevio.pricerlabel.driver;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Name of a field of a segment label driver, e.g. "mainprice".
 */
@JsonDeserialize(as = SegmentFieldNameImpl.class)
public interface SegmentFieldName {

	String getName();
}
