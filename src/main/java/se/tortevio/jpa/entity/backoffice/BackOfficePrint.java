/*
 * Maps a print command entry that names only an item id, with no barcode. Its property updates are
 * kept as JSON by the parent class.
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
@DiscriminatorValue("PRINT")
public class BackOfficePrint extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates, BackOfficeItemCommand {
	@Column(name = "ITEM_ID")
	private String itemId;
	/**
	 * The Lombok getter and setter supply the abstract accessors that the parent's persist and
	 * load callbacks call.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
}
