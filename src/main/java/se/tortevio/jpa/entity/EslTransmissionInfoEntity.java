/*
 * JPA entity for esltransmissioninfo, keyed by barcode and holding per-label transmission
 * counters, acknowledgement signal figures, firmware revision and state, and link or update
 * timestamps. New rows come from two static factories that fill every column through the private
 * all-args constructor, so no field starts null. The barcode is stored raw and revalidated into a
 * ValidESLBarcode on each getBarcode call. The setBarcode overloads return this, so they can be
 * chained.
 */
package se.tortevio.jpa.entity;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "esltransmissioninfo")
@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class EslTransmissionInfoEntity {

    private static final Logger log = LogManager.getLogger(EslTransmissionInfoEntity.class);
    @Id
    @Column(name = "PLBARCODE")
    private String rawBarcode;

    @Column(name = "FRAMETRANSMITTED")
    private Integer frametransmitted;

    @Column(name = "ESLWORKTIME")
    private Long eslworktime;

    @Column(name = "SUBCELLTIMEREF")
    private Long subcelltimeref;

    @Column(name = "FIRSTLINKTIME")
    private Timestamp firstlinktime;

    @Column(name = "ACKRECEIVED")
    private Integer ackreceived;

    @Column(name = "ACKSTRENGTH")
    private Integer ackstrength;

    @Column(name = "ACKSTRENGTHSQR")
    private Long ackstrengthsqr;

    @Column(name = "FWREV")
    private Integer fwrev;

    @Column(name = "FWSTATE")
    private Byte fwstate;

    @Column(name = "LASTACKEDPROTOCOL")
    private String lastackedprotocol;

    @Column(name = "LASTOKUPDATE")
    private Timestamp lastokupdate;

    @Column(name = "LASTLINKTIME")
    private Timestamp lastlinktime;

    @Column(name = "LASTUPDATETIME")
    private Timestamp lastupdatetime;

    /**
     * Sets every counter to zero, every timestamp to the epoch (Timestamp(0)) and fwstate to 2,
     * and stores the given protocol. The arguments are positional: Lombok's all-args constructor
     * takes the fields in declaration order, so reordering or adding fields shifts their meaning.
     */
    public static EslTransmissionInfoEntity createWithLastAckedProtocol(ValidESLBarcode barcode,
            String lastackedprotocol) {
        return new EslTransmissionInfoEntity(barcode.getBarcode(), 0, 0L, 0L, new Timestamp(0),
                0,
                0, 0L, 0, (byte) 2, lastackedprotocol, new Timestamp(0), new Timestamp(0),
                new Timestamp(0));
    }

    /**
     * Unlike createWithLastAckedProtocol, firstlinktime and lastlinktime share the one current
     * instant, lastackedprotocol is an empty string, and lastokupdate and lastupdatetime stay at
     * the epoch.
     */
    public static EslTransmissionInfoEntity createWithLinkedNow(ValidESLBarcode barcode) {
        // Create Java Timestamp for current time to use as the first and last link time.
        Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());
        return new EslTransmissionInfoEntity(barcode.getBarcode(), 0, 0L, 0L, now,
                0,
                0, 0L, 0, (byte) 2, "", new Timestamp(0), now, new Timestamp(0));

    }

    /**
     * Each call revalidates the stored string; a failure is logged and rethrown unchecked, keeping
     * the validation message.
     */
    public ValidESLBarcode getBarcode() {
        try {
            return new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.warn("L67447 : Internal error, invalid barcode read from database: " + rawBarcode + " message: "
                    + ex.getMessage());
            throw new IllegalArgumentException(
                    "Internal error, invalid barcode read from database: " + rawBarcode
                            + " message: " + ex.getMessage());
        }
    }

    /**
     * Stores the string unchecked, so an invalid value is caught only later, when getBarcode
     * revalidates it.
     */
    public EslTransmissionInfoEntity setBarcode(String barcode) {
        this.rawBarcode = barcode;
        return this;
    }

    public EslTransmissionInfoEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
        return this;
    }

    /**
     * No-argument constructor for JPA
     */
    public EslTransmissionInfoEntity() {
    }

}
