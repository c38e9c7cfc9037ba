/*
 * Origins of a task to light list, stored by constant name in its SOURCE column.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

/**
 * Who created a task to light list. The public API sends it as its ordinal.
 */
public enum TaskToLightSource {
    API,
    MERCHANDISING
}
