/*
 * Serializable daily count for one state, with Lombok accessors. The all-args constructor takes
 * date, state and noOfEsls in that order.
 */
package se.tortevio.basesupport.pojo.report;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of ESLs in one state (the PLSTATE id) on one day.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EslStatusHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date date;
    private int state;
    private int noOfEsls;
}
