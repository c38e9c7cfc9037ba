package se.tortevio.esl.type;

import java.io.Serializable;

/**
 * The scroll speeds on the ESL in ms between the flashes.
 *
 */
public enum ESLScrollTimes implements Serializable {

    /**
     * Eight speeds; the step grows from 250 ms to 1000 ms at the top.
     */
    Default(new int[]{250, 500, 1000, 1500, 2000, 2500, 3000, 4000}),
    /**
     * The times array is null, so callers must check for it before reading.
     */
    NotSupported(null);

    private static final long serialVersionUID = 1L;

    private final int[] times;

    ESLScrollTimes(int[] times) {
        this.times = times;
    }

    public int[] getTimes() {
        return this.times;
    }
}
