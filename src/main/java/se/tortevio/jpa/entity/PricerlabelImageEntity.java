/*
 * JPA entity for one stored image of a label, identified by the barcode together with a register
 * number through the PricerlabelImageEntityPK id class. The image type is persisted through a
 * converter and the bytes as a large object. The barcode is kept as a raw string and validated
 * only when read, as in the label entity.
 */
package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.converter.DmImageTypeConverter;

@Entity
@Table(name = "pricerlabel_image")
@IdClass(PricerlabelImageEntityPK.class)
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class PricerlabelImageEntity {

    private static final Logger log = LogManager.getLogger(PricerlabelImageEntity.class);
    
    /**
     * One of the two key fields; with IdClass, JPA matches these fields to the id class by name
     * and type.
     */
    @Id
	@Column(name = "barcode")
	private String rawBarcode;

	@Id
	@Column(name = "register")
	private int register;

	@Column(name = "image_type")
    @Convert(converter = DmImageTypeConverter.class)
	private DmImageType imageType;

	@Lob
	@Column(name = "image")
	private byte[] image;

    /**
     * Unwraps the already validated barcode and delegates to the string constructor.
     */
    public PricerlabelImageEntity(ValidESLBarcode barcode, int register, DmImageType imageType, byte[] image) {
	    this(barcode.getBarcode(), register, imageType, image);
	}

    public PricerlabelImageEntity(String barcode, int register, DmImageType imageType, byte[] image) {
        this.register = register;
        this.imageType = imageType;
        setBarcode(barcode);
        this.image = image;
    }

    /**
     * Validates on each call. An invalid stored barcode is logged and rethrown as an unchecked
     * exception.
     */
    public ValidESLBarcode getBarcode() {
        try {
            return new ValidESLBarcode(rawBarcode);
        } catch (InvalidBarcodeException ex) {
            log.warn("L67964 : Internal error, invalid barcode read from database: " + rawBarcode + " message: " + ex.getMessage());
            throw new IllegalArgumentException(
                    "Internal error, invalid barcode read from database: " + rawBarcode + " message: " + ex.getMessage());
        }
    }

    /**
     * Stores the string as given, without validation.
     */
    public PricerlabelImageEntity setBarcode(String barcode) {
        this.rawBarcode = barcode;
        return this;
    }

    public PricerlabelImageEntity setBarcode(ValidESLBarcode barcode) {
        this.rawBarcode = barcode.getBarcode();
        return this;
    }

}
