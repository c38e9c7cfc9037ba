/*
 * JPA entity for fingerprint_calibration, keyed by a barcode and holding no other column, so a row
 * only records that a barcode is present. The barcode is stored as a raw string. getBarcode turns
 * it back into a ValidESLBarcode, and a failed validation is logged at debug level and rethrown as
 * IllegalArgumentException.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "fingerprint_calibration")
@Data
public class FingerprintCalibration {

    private static final Logger log = LogManager.getLogger(FingerprintCalibration.class);

    @Id
    @Column(name = "BARCODE")
    private String rawBarcode;

    public FingerprintCalibration(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
    }

    /**
     * Each call revalidates the stored string and converts the checked exception to an unchecked
     * one, keeping its message.
     */
    public ValidESLBarcode getBarcode() {
        try {
            return new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.debug("L45087 : Internal error, invalid barcode read from database: " + rawBarcode + " message: "
                    + ex.getMessage());
            throw new IllegalArgumentException(
                    "Internal error, invalid barcode read from database: " + rawBarcode + " message: "
                            + ex.getMessage());
        }
    }

    /**
     * Unlike the ValidESLBarcode overload, this one stores the string without validation; an
     * invalid value shows up only when getBarcode is next called.
     */
    public void setBarcode(String barcode) {
        this.rawBarcode = barcode;
    }

    public void setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
    }

    /**
     * No-argument constructor for JPA
     */
    public FingerprintCalibration() {
    }

}
