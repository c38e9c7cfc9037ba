/*
 * Four display kinds. They are read by name, so renaming a constant changes which text matches.
 */
package se.tortevio.commons.enums;

/**
 * The kind of display a label type drives, read by name from the driver type files.
 */
public enum EslDisplayType {
    DM,
    SEGMENT,
    POSTER,
    IRKEY
}
