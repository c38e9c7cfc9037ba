/*
 * Gives each property-carrying command entry one storage scheme. Subclasses keep their updates in
 * a transient list that they expose through the abstract accessors. The callbacks here copy that
 * list into a JSON text column just before insert or update, and copy it back right after a row is
 * loaded.
 */
package se.tortevio.jpa.entity.backoffice;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;

@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@DiscriminatorValue("PROPERTY_COMMAND")
public abstract class BackOfficePropertyCommandEntry extends BackOfficeCommandEntry {
	private static final Logger log = LogManager.getLogger(BackOfficePropertyCommandEntry.class);
	@Column(name = "COMMAND_PROPERTIES")
	@Lob
	private String commandProperties;

	// Stores the property updates as JSON before writing the entity.
	@PrePersist
	@PreUpdate
	public void preparePersist() {
		try {
			// A null list is written as the JSON literal null and is read back as null.
			commandProperties = objectMapper.writeValueAsString(getPropertyUpdates());
		} catch (IOException e) {
			// The unchecked wrapper lets the failure escape the callback, which aborts the write.
			throw new PricerRuntimeException("Error when serializing properties.", e);
		}
	}

	// Restores the property updates from the stored JSON after loading.
	@PostLoad
	private void postLoad() {
		try {
			// The TypeReference keeps the element type, so the entries come back as
			// BackOfficePropertyUpdate objects rather than untyped maps.
			this.setPropertyUpdates(objectMapper.readValue(commandProperties, new TypeReference<List<BackOfficePropertyUpdate>>() {
			}));
		} catch (IOException e) {
			throw new PricerRuntimeException("Error when deserializing properties.", e);
		}
	}

	public abstract List<BackOfficePropertyUpdate> getPropertyUpdates();

	public abstract void setPropertyUpdates(List<BackOfficePropertyUpdate> propertyUpdates);
}
