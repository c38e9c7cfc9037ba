/*
 * Maps a row of flash_led_keep_alive that pairs a barcode with a keep-alive state and an expiry
 * timestamp. The constructor takes the expiry as epoch milliseconds, and a converter translates
 * the state enum to and from its column value. As in the other barcode entities, the barcode is
 * stored raw and rebuilt as a ValidESLBarcode when read. A stored value that fails validation is
 * logged at warn level and rethrown as IllegalArgumentException. The setters return the entity so
 * calls can be chained.
 */
package se.tortevio.jpa.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.converter.LedKeepAliveStateConverter;

/**
 * Holds the LED keep-alive state of a barcode and the time until which it is valid.
 */

@Entity
@Table(name = "flash_led_keep_alive")
@Data
@NoArgsConstructor
public class FlashLedKeepAliveEntity {

    private static final Logger log = LogManager.getLogger(FlashLedKeepAliveEntity.class);

    /**
     * The surrogate key is assigned by the named generator on persist. The barcode is not a key
     * here, so one barcode may have several rows.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private long id;

    @Column(name = "BARCODE")
    private String rawBarcode;

    @Column(name = "VALID_UNTIL")
    @Temporal(TemporalType.TIMESTAMP)
    private Date validUntil;

    /**
     * LedKeepAliveStateConverter decides how the enum is written to the column.
     */
    @Column(name = "KEEP_ALIVE_STATE")
    @Convert(converter = LedKeepAliveStateConverter.class)
    private LedKeepAliveState keepAliveState;

    /**
     * until is milliseconds since the epoch, because it goes straight into Date(long). For
     * example, 60000 means one minute after the epoch.
     */
    public FlashLedKeepAliveEntity(ValidESLBarcode barcode, long until, LedKeepAliveState keepAliveState) {
        setBarcode(barcode);
        this.validUntil = new Date(until);
        this.keepAliveState = keepAliveState;
    }

    /**
     * Each call builds a fresh ValidESLBarcode from the raw column value.
     */
    public ValidESLBarcode getBarcode() {
        ValidESLBarcode barcode;
        try {
            barcode = new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.warn("L67469 : Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + ex.getMessage());
            throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + this.rawBarcode + " message: " + ex.getMessage());
        }
        return barcode;
    }

    public FlashLedKeepAliveEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
        return this;
    }

    /**
     * This overload skips validation. Bad input surfaces only when getBarcode is next called.
     */
    public FlashLedKeepAliveEntity setBarcode(String barcode) {
        this.rawBarcode = barcode;
        return this;
    }

}
