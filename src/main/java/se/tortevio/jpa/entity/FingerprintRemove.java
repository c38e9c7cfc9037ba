/*
 * Maps one row of the fingerprint_remove table, which holds nothing but a barcode used as the
 * primary key. The barcode is stored as a raw string and turned back into a ValidESLBarcode each
 * time getBarcode is called. A bad value that reached the column is reported as an unchecked
 * exception at that point.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Holds a barcode stored in the fingerprint_remove table.
 *
 */
@Entity
@Table(name = "fingerprint_remove")
@Data
@NoArgsConstructor
public class FingerprintRemove {
    private static final Logger log = LogManager.getLogger(FingerprintRemove.class);

    /**
     * Being the primary key, a barcode can appear at most once in this table.
     */
    @Id
    @Column(name = "BARCODE")
    private String rawBarcode;

    public FingerprintRemove(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
    }

    public ValidESLBarcode getBarcode() {
        ValidESLBarcode barcode;
        try {
            // Validation runs on every call. An InvalidBarcodeException is rethrown as
            // IllegalArgumentException, so callers need not declare it.
            barcode = new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.debug("L45095 : Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + ex.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + ex.getMessage());
        }
        return barcode;
    }

    /**
     * The string is stored without checks, so an invalid value only fails later, in getBarcode.
     */
    public void setBarcode(String barcode) {
        this.rawBarcode = barcode;
    }

    public void setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
    }
}
