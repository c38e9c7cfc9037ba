/*
 * A Lombok bean that groups an ESL's roaming level, sweep, entry time, last update attempt and the
 * state it shows.
 */
package se.tortevio.basesupport.pojo.labelinfo;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.RoamLevel;

/**
 * Roaming details of an ESL.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ESLRoamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private RoamLevel level;
    private int sweep;
    private Date entered;
    private Date lastUpdateAttempt;
    private ESLState priceViewState;
}
