/*
 * Base of the per-field capability types. It holds only the field name, fixed at construction, and
 * is Serializable, so each subclass declares its own serialVersionUID.
 */
package se.tortevio.esl.driver;

import java.io.Serializable;

import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * What a field of a segment label can show.
 */
public abstract class DeviceFieldCapabilities implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SegmentFieldName fieldName;

    protected DeviceFieldCapabilities(SegmentFieldName fieldName) {
        this.fieldName = fieldName;
    }

    public SegmentFieldName getFieldName() {
        return fieldName;
    }
}
