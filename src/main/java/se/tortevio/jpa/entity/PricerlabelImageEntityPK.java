/*
 * Composite primary key pairing a barcode string with an integer register; Lombok @Data generates
 * equals and hashCode over both fields.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class PricerlabelImageEntityPK implements Serializable {

	@Id @Column(name = "barcode")	private String rawBarcode;
	@Id @Column(name = "register")	private int register;
  
}
