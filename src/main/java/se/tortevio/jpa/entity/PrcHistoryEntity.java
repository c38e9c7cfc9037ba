/*
 * Maps a prc_history row and converts it to the PrcHistory model with convertToModel. Chained
 * accessors make each setter return this, so fields can be filled as
 * entity.setAuthor(a).setVersion(v).
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.experimental.Accessors;
import se.tortevio.basesupport.pojo.prc.PrcHistory;

@Entity()
@Table(name = "prc_history")
@Data
@Accessors(chain = true)
public class PrcHistoryEntity implements Serializable {
    private static final Logger log = LogManager.getLogger(PrcHistoryEntity.class);

    /**
     * A surrogate key chosen by the provider's AUTO strategy, separate from the required
     * historyID.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", nullable = false)
    private int id;

    @Column(name = "HISTORY_ID", nullable = false)
    private String historyID;

    @Column(name = "AUTHOR")
    private String author;

    @Column(name = "CREATION_DATE")
    private String creationDate;

    @Column(name = "CUSTOMER")
    private String customer;

    @Column(name = "REVISION")
    private String revision;

    @Column(name = "VERSION")
    private String version;

    @Column(name = "BUILD_NUMBER")
    private String buildNumber;

    @Column(name = "SUPPORTED_PRODUCTS")
    private String supportedProducts;

    @Column(name = "EXECUTION_DATE")
    private Date executionDate;

    /**
     * Arguments are passed by position, and most are Strings, so their order must match the
     * PrcHistory constructor; a swap would still compile.
     */
    public PrcHistory convertToModel() {
        return new PrcHistory(id, historyID, author, creationDate, customer, revision, version, buildNumber, supportedProducts, executionDate);
    }
}
