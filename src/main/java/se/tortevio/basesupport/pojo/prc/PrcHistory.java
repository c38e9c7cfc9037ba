/*
 * Serializable record of one installed prc, with Lombok accessors, equals, hashCode and
 * constructors. Apart from id and executionDate, every field is kept as the text it was given.
 * creationDate is a string while executionDate is a Date, so only the latter can be compared as a
 * time.
 */
package se.tortevio.basesupport.pojo.prc;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One installed prc: who made it and when, for which version, and when it was installed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrcHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String historyID;
    private String author;
    private String creationDate;
    private String customer;
    private String revision;
    private String version;
    private String buildNumber;
    private String supportedProducts;
    private Date executionDate;
}
