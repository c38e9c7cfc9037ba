/*
 * Nested in ESL_5_0 as roamInfo. The two Dates stay null unless set, while level, sweep and
 * priceViewState read 0, which is also the ordinal of an enum's first constant.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Roaming details of a label in the 5.0 API; enum states are sent as their ordinal.
 */
@Data
@NoArgsConstructor
public class ESLRoamInfo_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private int level;
    private int sweep;
    private Date entered;
    private Date lastUpdateAttempt;
    private int priceViewState;
}
