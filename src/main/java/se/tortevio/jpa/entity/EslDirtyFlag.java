/*
 * JPA entity for ESL_DIRTY_FLAG, whose only column, PLBARCODE, is also its primary key, so each
 * row holds just a barcode. The barcode is kept as a raw string for persistence. It is rebuilt
 * into a ValidESLBarcode on every read, and a stored value that fails validation is logged and
 * rethrown as IllegalArgumentException.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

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
@Table(name = "ESL_DIRTY_FLAG")
@Data
public class EslDirtyFlag implements Serializable {

    private static final Logger log = LogManager.getLogger(EslDirtyFlag.class);

    @Id
    @Column(name = "PLBARCODE")
    private String rawBarcode;

    public EslDirtyFlag(ValidESLBarcode barcode) {
        this.setBarcode(barcode);
    }

    /**
     * A new ValidESLBarcode is built on each call rather than cached, so every read revalidates
     * the stored string. The checked InvalidBarcodeException becomes unchecked here, so callers
     * need no throws clause.
     */
    public ValidESLBarcode getBarcode() {
        try {
            return new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.warn("L45452 : Internal error, invalid barcode read from database: {}", rawBarcode);
            throw new IllegalArgumentException(
                    "Internal error, invalid barcode read from database: " + rawBarcode);
        }
    }

    private void setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
    }

    /**
     * No-argument constructor for JPA
     */
    protected EslDirtyFlag() {
    }

}
