/*
 * Link command entry, told apart by the LINK discriminator, carrying an item id, an ESL barcode, a
 * model and property updates. It implements both the ESL and item command views, so code that
 * works by barcode or by item id can take it.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.backoffice.BackOfficeCommandPropertyUpdates;

@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@DiscriminatorValue("LINK")
public class BackOfficeLink extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeEslCommand, BackOfficeItemCommand {

	@Column(name = "ITEM_ID")
	private String itemId;

	/**
	 * Lombok's getter for this field serves BackOfficeEslCommand.getBarcode.
	 */
	@Column(name = "BARCODE")
	private String barcode;

	/**
	 * The ESL model is stored in the generic COMMAND_DATA1 column.
	 */
	@Column(name = "COMMAND_DATA1")
	private String model;

	/**
	 * Kept as JSON in the base class's COMMAND_PROPERTIES column.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
}
