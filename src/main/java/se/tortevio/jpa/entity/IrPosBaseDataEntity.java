/*
 * JPA entity for the ir_pos_base_data table holding one label's IR positioning response. It stores
 * the barcode as plain text, the subcell, the response text, the send time, and the job id and
 * loop number that group responses into runs.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * The extended response of one acknowledged IR positioning transmission to a label: the subcell,
 * the encoded per-transceiver response, when it was sent, and the job and loop it belongs to.
 */
@Entity
@Table(name = "ir_pos_base_data")
@Data
@NoArgsConstructor
public class IrPosBaseDataEntity implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Holds the barcode's text, not the ValidESLBarcode object it was built from.
     */
    @Column(name = "BARCODE")
    private String rawBarcode;

    @Column(name = "SUBCELL")
    private String subcell;

    /**
     * A Lob column, so long response text is not cut to an ordinary column length.
     */
    @Lob
    @Column(name = "EXTENDED_RESPONSE")
    private String extendedResponse;

    @Column(name = "TRANSMIT_TIME")
    private Timestamp transmitTime;

    @Column(name = "JOB_ID")
    private String jobId;

    /**
     * A primitive, so the no-argument constructor leaves it at 0.
     */
    @Column(name = "LOOP_ID")
    private int loopId;

    /**
     * Sets every column except id, which is generated on persist; a null barcode throws
     * NullPointerException at getBarcode.
     */
    public IrPosBaseDataEntity(ValidESLBarcode barcode, String subcell, String extendedResponse, Timestamp transmitTime,
            String jobId, int loopId) {
        // Only the barcode's text is kept; the rest of the ValidESLBarcode object is not stored.
        this.rawBarcode = barcode.getBarcode();
        this.subcell = subcell;
        this.extendedResponse = extendedResponse;
        this.transmitTime = transmitTime;
        this.jobId = jobId;
        this.loopId = loopId;
    }
}
