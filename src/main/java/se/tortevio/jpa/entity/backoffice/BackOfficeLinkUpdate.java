/*
 * Maps a link-update command entry that ties an item id to a barcode. Its property updates travel
 * through the inherited JSON column, not through their own columns.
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
@DiscriminatorValue("LINK_UPDATE")
public class BackOfficeLinkUpdate extends BackOfficePropertyCommandEntry implements BackOfficeItemCommand, BackOfficeEslCommand, BackOfficeCommandPropertyUpdates {
	@Column(name = "ITEM_ID")
	private String itemId;
	@Column(name = "BARCODE")
	private String barcode;
	/**
	 * Not mapped; it is serialized before each insert or update and rebuilt after each load
	 * through the generated getter and setter.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
}
