/*
 * Maps a LED command entry for an item, storing the item id and barcode as columns. It is marked
 * as both an ESL command and an item command.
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
@DiscriminatorValue("LED")
public class BackOfficeLed extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeEslCommand, BackOfficeItemCommand {
	@Column(name = "ITEM_ID")
	private String itemId;
	@Column(name = "BARCODE")
	private String barcode;
	/**
	 * Transient on purpose: the Lombok accessors fulfil the base class's abstract pair, and its
	 * callbacks carry the list through the JSON column.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
}
