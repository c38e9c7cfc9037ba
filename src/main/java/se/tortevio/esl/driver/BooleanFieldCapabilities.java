/*
 * Capabilities of an on/off field; it adds nothing to the base class beyond the field name.
 */
package se.tortevio.esl.driver;

import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * A field that is either on or off.
 */
public class BooleanFieldCapabilities extends DeviceFieldCapabilities {

    private static final long serialVersionUID = 1L;

    public BooleanFieldCapabilities(SegmentFieldName fieldName) {
        super(fieldName);
    }
}
