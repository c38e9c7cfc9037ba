/*
 * Two states with explicit ids, so stored values do not depend on the order of declaration.
 */
package se.tortevio.commons.enums;

/**
 * State of a subcell, stored by id in SUBCELL.SUBCELLMODE.
 */
public enum SubcellState {
    DISABLED(0),
    ENABLED(1);

    private final int id;

    SubcellState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * A linear search: resolve(1) gives ENABLED, and resolve(2) throws IllegalArgumentException.
     */
    public static SubcellState resolve(int id) {
        for (SubcellState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown subcell state id: " + id);
    }
}
