/*
 * Answer states of a list item, stored by constant name in the item table.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

/**
 * The public API sends the status as its ordinal, so the order of the constants is fixed.
 */
public enum TaskToLightListItemStatus {
    UNKNOWN,
    COMPLETED,
    SKIPPED
}
