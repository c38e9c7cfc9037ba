/*
 * States of a whole task to light list, looked up from the API ordinal.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

/**
 * The public API sends the status as its ordinal, so the order of the constants is fixed.
 */
public enum TaskToLightListStatus {
    NEW,
    IN_PROGRESS,
    COMPLETED;

    /**
     * Gives the status with this ordinal, or null (no filter) for any other number.
     */
    public static TaskToLightListStatus resolve(int ordinal) {
        // For example, resolve(2) gives COMPLETED, while resolve(3) or any negative number gives
        // null instead of an index error.
        if (ordinal < 0 || ordinal >= values().length) {
            return null;
        }
        return values()[ordinal];
    }
}
