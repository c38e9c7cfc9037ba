package se.tortevio.esl.type;

import java.io.Serializable;

/**
 * Time to let a page flash in ms on an ESL for different flash speeds.
 *
 */
public enum ESLFlashTimes implements Serializable {

    /**
     * Seven speeds from 250 to 1750 ms in 250 ms steps.
     */
    Default(new int[]{250, 500, 750, 1000, 1250, 1500, 1750}),
    /**
     * The times array is null, so callers must check for it before reading.
     */
    NotSupported(null);

    private static final long serialVersionUID = 1L;

    private final int[] times;

    ESLFlashTimes(int[] times) {
        this.times = times;
    }

    public int[] getTimes() {
        return this.times;
    }
}
