/*
 * Maps a row of ir_pos_full_sweep_subcells, which ties a barcode to a subcells string. The raw
 * barcode column is hidden behind private accessors, so outside code reads and writes it only
 * through the ValidESLBarcode-based methods or the String setter. Reading goes through the
 * ValidESLBarcode.createFromSafeSource factory rather than the checked constructor the sibling
 * entities use.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Table(name = "ir_pos_full_sweep_subcells")
@Data
@NoArgsConstructor
public class IrPosFullSweepSubcellsEntity implements Serializable {

    private static final Logger log = LogManager.getLogger(IrPosFullSweepSubcellsEntity.class);

    @Id
    @Column(name = "id")
    @GeneratedValue(generator = "PricerGenerator")
    private Long id;

    /**
     * The Lombok accessors are narrowed to private so the public getBarcode and setBarcode are the
     * only way in from outside.
     */
    @Column(name = "PLBARCODE")
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    private String rawBarcode;

    /**
     * Stored as a single opaque string. This class does not parse it.
     */
    @Column(name = "SUBCELLS")
    private String subcells;

    public IrPosFullSweepSubcellsEntity(ValidESLBarcode barcode, String subcells) {
        this.rawBarcode = barcode.getBarcode();
        this.subcells = subcells;
    }

    /**
     * Unlike the sibling entities, this getter has no try/catch. Conversion is left wholly to the
     * static factory.
     */
    public ValidESLBarcode getBarcode() {
        return ValidESLBarcode.createFromSafeSource(rawBarcode);
    }

    /**
     * Stores the string unchecked and returns this for chaining.
     */
    public IrPosFullSweepSubcellsEntity setBarcode(String barcode) {
        this.rawBarcode = barcode;
        return this;
    }

    public IrPosFullSweepSubcellsEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
        return this;
    }
}
