/*
 * Serializable record of daily ESL counts, with Lombok accessors and constructors. The all-args
 * constructor takes date, changes, links, unlinks and roaming in the order declared.
 */
package se.tortevio.basesupport.pojo.report;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ESL counts of one day: price changes, links, unlinks and ESLs in roaming.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EslHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date date;
    private int changes;
    private int links;
    private int unlinks;
    private int roaming;
}
