/*
 * Declares hand-written entry operations: marking one entry processed and listing the SICs
 * duplicated within a command.
 */
package se.tortevio.jpa.repositories;

import java.util.Collection;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

public interface BackOfficeCommandEntryRepositoryCustom {

	void setProcessed(BackOfficeCommandEntry entry);

	Collection<String> getDuplicatedSics(BackOfficeCommand updateRequest);
}
