/*
 * Maps one row of the plroaminfo table, keyed by a barcode string, with a roam level, a roam sweep
 * count and the time roaming was entered. The key is held raw behind private accessors, so outside
 * code reads it only through getPlBarcode, which validates it on every call. Lombok builds the
 * other accessors, equality and an all-args constructor whose parameters follow the field order.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "plroaminfo")
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"rawPlBarcode", "roamLevel", "roamSweep", "timeEnterdRoaming"})))
public class PLRoamInfoEntity {

    private static final Logger log = LogManager.getLogger(PLRoamInfoEntity.class);

    // The primary key is stored unparsed, so an invalid value is only detected when getPlBarcode
    // is called.
    @Id
    @Column(name = "PLBARCODE")
    @Getter(value = AccessLevel.PRIVATE)
    @Setter(value = AccessLevel.PRIVATE)
    private String rawPlBarcode;

    @Column(name = "ROAMLEVEL")
    private int roamLevel;

    @Column(name = "ROAMSWEEP")
    private int roamSweep;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIMEENTEREDINROAMING")
    private Date timeEnterdRoaming;

    // Parses a new ValidESLBarcode on each call. A stored value that fails parsing is logged as a
    // warning and rethrown as an unchecked IllegalArgumentException, so callers need not handle
    // the checked exception.
    public ValidESLBarcode getPlBarcode() {
        try {
            return new ValidESLBarcode(this.rawPlBarcode);
        } catch (InvalidBarcodeException ex) {
            log.warn("W90186 : Internal error, invalid barcode read from database: " + this.rawPlBarcode + " message: " + ex.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + this.rawPlBarcode + " message: " + ex.getMessage());
        }
    }
}
