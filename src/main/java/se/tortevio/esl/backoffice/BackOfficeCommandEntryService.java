/*
 * Contract for storing, reading, deduplicating and marking processed the entries of a back-office
 * command, either one entry or a whole command at a time.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

public interface BackOfficeCommandEntryService {

    Page<BackOfficeCommandEntry> getByBackOfficeCommand(BackOfficeCommand backOfficeCommand, Pageable pageable);

    void setProcessed(BackOfficeCommandEntry entry);

    void save(List<BackOfficeCommandEntry> updateEntries);

    void save(BackOfficeCommandEntry updateEntry);

    void preprocessDuplicatedSics(BackOfficeCommand updateRequest);

    void preprocessDuplicatedItems(BackOfficeCommand updateRequest);

    void setProcessed(BackOfficeCommand command);

    BackOfficeCommandEntry find(long id);

}
