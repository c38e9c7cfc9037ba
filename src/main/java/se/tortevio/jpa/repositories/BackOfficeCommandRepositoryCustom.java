/*
 * Declares the hand-written cascading delete that BackOfficeCommandRepository takes on.
 */
package se.tortevio.jpa.repositories;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface BackOfficeCommandRepositoryCustom {

	void deleteCascade(BackOfficeCommand backOfficeCommand);
}
