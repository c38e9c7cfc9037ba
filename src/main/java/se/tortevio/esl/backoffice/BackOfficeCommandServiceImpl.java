/*
 * Provides transactional access to back office commands and their entries through the
 * repositories, and starts the background command thread. A command becomes queued when
 * queueUpdate stamps its file-processing-done date. Commands without that date count as incomplete
 * imports, which can be listed or deleted with their dependants. Entry flags and result codes are
 * changed on the managed entity found by id, without an explicit save, so they are written when
 * the transaction commits.
 */
package se.tortevio.esl.backoffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryRepository;
import se.tortevio.jpa.repositories.BackOfficeCommandRepository;

@Service("BackOfficeCommandServiceImpl")
/**
 * @summary Implementation of {@link BackOfficeCommandService}
 */
public class BackOfficeCommandServiceImpl implements BackOfficeCommandService {

	private final static Logger log = LogManager.getLogger(BackOfficeCommandServiceImpl.class);
	@Autowired
	private BackOfficeCommandRepository backOfficeCommandRepository;

	@Autowired
	private BackOfficeCommandEntryRepository backOfficeCommandEntryRepository;

	@Autowired
	private BackOfficeCommandThread backOfficeCommandThread;

    @Autowired
    private DateTimeService dateTimeService;

	@Override
	@Transactional
	public BackOfficeCommand save(BackOfficeCommand update) {
		return backOfficeCommandRepository.save(update);
	}

	@Override
	public int count() {
		return (int)backOfficeCommandRepository.count();
	}

	@Override
	@Transactional(readOnly = true)
	public BackOfficeCommand getNext() {
		// Returns the first pending command in repository order, or null when there is none.
		Iterable<BackOfficeCommand> backofficeUpdates = backOfficeCommandRepository.findPending();
		if (!backofficeUpdates.iterator().hasNext()) {
			return null;
		}
		return backofficeUpdates.iterator().next();
	}

	@Override
	@Transactional
	public void delete(BackOfficeCommand updateRequest) {
		backOfficeCommandRepository.delete(updateRequest);
	}

	@Override
	@Transactional
	public void setProcessed(BackOfficeCommand entry) {
		// The command is re-read by id, and only that stored copy, with processed set, is saved.
		// Other changes on the passed object are not written.
		entry = backOfficeCommandRepository.findOne(entry.getId());
		entry.setProcessed(true);
		backOfficeCommandRepository.save(entry);
	}

	@Override
	public BackOfficeCommand get(Long id) {
		return backOfficeCommandRepository.findOne(id);
	}

	@Override
	@Transactional(readOnly = false)
	public Collection<Long> findIncompleteImportIds() {
		List<Long> ret = new ArrayList<Long>();
		// Commands whose file processing date was never set, meaning queueUpdate was never called
		// for them.
		Iterable<BackOfficeCommand> updates = backOfficeCommandRepository.findByFileProcessingDoneIsNull();
		for (BackOfficeCommand command : updates){
			ret.add(command.getId());
		}
		return ret;
	}

	@Override
	@Transactional
	public void removeIncompleteImports() {
		Iterable<BackOfficeCommand> updates = backOfficeCommandRepository.findByFileProcessingDoneIsNull();
		for (BackOfficeCommand command : updates){
			backOfficeCommandRepository.deleteCascade(command);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void setResultCode(Long id, ResultCode resultCode) {
		BackOfficeCommandEntry entry = backOfficeCommandEntryRepository.findOne(id);
		if (entry != null){
			entry.setResultCode(resultCode);
		}
	}

	@Override
	public List<BackOfficeCommand> getCompleted() {
		return backOfficeCommandRepository.getCompleted();
	}

	@Override
	public List<BackOfficeCommand> getIncompleteCommands() {
		return backOfficeCommandRepository.getIncompleteCommands();
	}

	@Override
	@Transactional
	public void removeCommand(BackOfficeCommand backOfficeCommand) {
		backOfficeCommandRepository.deleteCascade(backOfficeCommand);
	}

	@Override
	public void startProcessingThreads(){
		// One permit is released per stored command, counting every row the repository holds.
		// Thread.start may only be called once per thread object, so a second call throws
		// IllegalThreadStateException.
		int updates = count();
		backOfficeCommandThread.initSemaphore(updates);
		backOfficeCommandThread.start();
	}

	@Override
	@Transactional
	public BackOfficeCommand queueUpdate(BackOfficeCommand command) {
		// A command with an id is replaced by its stored copy, so field changes on the passed
		// object are dropped. Only the processing date is set before saving.
		if (command.getId() != null) {
			command = get(command.getId());
		}
		command.setFileProcessingDone(dateTimeService.getCurrentDate());
		command = save(command);
		return command;
	}

	@Override
	@Transactional
	public void setProcessed(Long id){
		// An unknown id is ignored. The flag is written on commit through the managed entity.
		BackOfficeCommandEntry entry = backOfficeCommandEntryRepository.findOne(id);
		if (entry != null){
			entry.setProcessed(true);
		}
	}
}
