/*
 * Serializable Lombok bean built through setters; both Date fields may be null, while the int
 * fields default to 0.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Roaming details of a label in the 4.7 API; enum states are sent as their ordinal.
 */
@Data
@NoArgsConstructor
public class ESLRoamInfo_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int level;
    private int sweep;
    private Date entered;
    private Date lastUpdateAttempt;
    /**
     * An ordinal, so reordering the internal enum changes the number clients see.
     */
    private int priceViewState;
}
