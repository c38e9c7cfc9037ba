/*
 * Capabilities of a text field: the field name from the base class plus a maximum length. Both are
 * fixed at construction, and the length is stored as given.
 */
package se.tortevio.esl.driver;

import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * A field that shows text of at most maxLength characters.
 */
public class StringFieldCapabilities extends DeviceFieldCapabilities {

    private static final long serialVersionUID = 1L;

    private final int maxLength;

    public StringFieldCapabilities(SegmentFieldName fieldName, int maxLength) {
        super(fieldName);
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }
}
