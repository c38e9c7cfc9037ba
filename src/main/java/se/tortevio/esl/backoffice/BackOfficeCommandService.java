/*
 * Persists back-office commands and tracks their processing. Commands are addressed either as
 * loaded entities or by id, as the two setProcessed overloads show.
 */
package se.tortevio.esl.backoffice;

import java.util.Collection;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

public interface BackOfficeCommandService {

	BackOfficeCommand save(BackOfficeCommand update);

	int count();

	BackOfficeCommand getNext();

	void delete(BackOfficeCommand updateRequest);

	void setProcessed(BackOfficeCommand entry);

	BackOfficeCommand get(Long id);

	/**
	 * Returns ids only. removeIncompleteImports takes no argument, so it chooses the commands to
	 * remove itself.
	 */
	Collection<Long> findIncompleteImportIds();

	void removeIncompleteImports();

	void setResultCode(Long id, ResultCode resultCode);

	List<BackOfficeCommand> getCompleted();

	List<BackOfficeCommand> getIncompleteCommands();

	void removeCommand(BackOfficeCommand backOfficeCommand);

	/**
	 * Takes no arguments; the executors in this package are separate Spring components.
	 */
	void startProcessingThreads();

	BackOfficeCommand queueUpdate(BackOfficeCommand command);

	void setProcessed(Long id);
}
