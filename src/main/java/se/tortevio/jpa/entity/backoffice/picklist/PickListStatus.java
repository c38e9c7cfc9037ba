/*
 * Pick list states, looked up from the ordinal the API sends.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

/**
 * The public API sends the status as its ordinal, so the order of the constants is fixed.
 */
public enum PickListStatus {
    NEW,
    IN_PROGRESS,
    COMPLETED;

    /**
     * Gives the status with this ordinal, or null (no filter) for any other number.
     */
    public static PickListStatus resolve(int ordinal) {
        // The bounds check comes before indexing, so resolve(1) gives IN_PROGRESS, while
        // resolve(3) or resolve(-1) gives null instead of throwing.
        if (ordinal < 0 || ordinal >= values().length) {
            return null;
        }
        return values()[ordinal];
    }
}
