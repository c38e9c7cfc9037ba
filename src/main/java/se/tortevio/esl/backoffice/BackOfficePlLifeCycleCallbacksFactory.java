/*
 * Builds BackOfficePlLifeCycleCallbacks objects that carry a back-office command id, a command
 * entry id and an ESL barcode, any of which may be null, together with the shared injected server
 * status service. The entry overload takes both ids from the entry. The copying overload keeps an
 * existing callback's ids and attaches a barcode.
 */
package se.tortevio.esl.backoffice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;

@Component("BackOfficePlLifeCycleCallbacksFactory")
public class BackOfficePlLifeCycleCallbacksFactory {

	@Autowired
	private ServerStatusServiceInternal serverStatusService;

	public BackOfficePlLifeCycleCallbacks create(Long backofficeCommandId, Long backofficeUpdateEntryId) {
		return new BackOfficePlLifeCycleCallbacks(backofficeCommandId, backofficeUpdateEntryId, null, serverStatusService);
	}

	public BackOfficePlLifeCycleCallbacks create(BackOfficePlLifeCycleCallbacks lifeCycleCallbacks, ValidESLBarcode barcode) {
		return new BackOfficePlLifeCycleCallbacks(lifeCycleCallbacks.getBackofficeCommandId(), lifeCycleCallbacks.getBackofficeUpdateEntryId(), barcode, serverStatusService);
	}

	public BackOfficePlLifeCycleCallbacks create(ValidESLBarcode barcode) {
		return new BackOfficePlLifeCycleCallbacks(null, null, barcode, serverStatusService);
	}

	/**
	 * Package-private; the command id comes from the entry's owning command, so the entry must
	 * have one.
	 */
	BackOfficePlLifeCycleCallbacks create(BackOfficeCommandEntry commandEntry) {
		return create(commandEntry.getBackOfficeCommand().getId(), commandEntry.getId());
	}
}
