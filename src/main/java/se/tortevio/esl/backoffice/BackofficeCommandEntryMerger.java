/*
 * Merges a command's entries for the given item ids and returns nothing.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface BackofficeCommandEntryMerger {

	void merge(BackOfficeCommand updateRequest, List<String> itemIds);
}
