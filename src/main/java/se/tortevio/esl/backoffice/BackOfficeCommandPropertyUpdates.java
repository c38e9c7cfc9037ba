/*
 * Implemented by command entries that expose their property updates as an ordered list.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

/**
 * A back-office command entry that carries property updates.
 */
public interface BackOfficeCommandPropertyUpdates {

	List<BackOfficePropertyUpdate> getPropertyUpdates();
}
