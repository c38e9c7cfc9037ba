/*
 * Three constants, one per check, with no behaviour attached.
 */
package se.tortevio.pricerlabel.service.validation;

/**
 * The checks a validation can run on a label.
 */
public enum ValidationOperations {
    LINK,
    FEATURES,
    VALID_DEVICE_TYPE
}
