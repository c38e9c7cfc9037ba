/*
 * Maps a set-global command entry that has no item id or barcode, only a list of property updates
 * stored as JSON by the parent class.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;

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
@DiscriminatorValue("SET_GLOBAL")
public class BackOfficeSetGlobal extends BackOfficePropertyCommandEntry implements BackOfficeCommandPropertyUpdates {
	/**
	 * Lombok's accessors for this field implement the parent's abstract pair.
	 */
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;
}
