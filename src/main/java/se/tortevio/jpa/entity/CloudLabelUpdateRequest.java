/*
 * Maps a row of cloud_label_update_request that holds one label barcode. The barcode is stored as
 * a plain string and turned back into a ValidESLBarcode when read, and the id comes from the
 * "PricerGenerator" generator.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Entity
@Data
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "cloud_label_update_request")
public class CloudLabelUpdateRequest implements Serializable {

  /**
   * Static, so it is not a persistent field.
   */
  private static final Logger log = LogManager.getLogger(CloudLabelUpdateRequest.class);

  @Id
  @Column(name = "ID")
  @GeneratedValue(generator = "PricerGenerator")
  private Long id;

  @Column(name = "BARCODE")
  private String barcodeString;

  public CloudLabelUpdateRequest(ValidESLBarcode barcode) {
    this.barcodeString = barcode.getBarcode();
  }

  /**
   * The barcode is validated again on every read. A stored value that fails validation is logged
   * and rethrown as IllegalArgumentException.
   */
  public ValidESLBarcode getBarcode() {
    try {
      return new ValidESLBarcode(barcodeString);
    } catch (InvalidBarcodeException ex) {
      log.error("L44249 : Internal error, invalid barcode read from database: " + barcodeString + " message: " + ex.getMessage());
      throw new IllegalArgumentException("Internal error, invalid barcode read from database: " + barcodeString + " message: " + ex.getMessage());
    }
  }

  /**
   * This overload stores the string without validation, so a bad value only surfaces when
   * getBarcode is called.
   */
  public void setBarcode(String barcode) {
    barcodeString = barcode;
  }

  public void setBarcode(ValidESLBarcode barcode) {
    barcodeString = barcode.getBarcode();
  }
}
