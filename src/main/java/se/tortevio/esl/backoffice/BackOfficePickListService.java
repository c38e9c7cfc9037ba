/*
 * Collects pick-list entries from a back-office command and, when flushed, turns them into one
 * saved pick list. Callers add each entry with addPickList(entry) and then call addPickList() with
 * no argument. The first buffered entry supplies the order number, pick-up time and output file.
 * Every entry is mapped to an item through getMapper, which also reports a result code for that
 * entry through its callbacks.
 */
package se.tortevio.esl.backoffice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.picklist.PickListServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

@Component("BackOfficePickListService")
public class BackOfficePickListService extends AbstractBackOfficeCommandService {

	@Autowired
	private PickListServiceInternal pickListService;
	@Autowired
	private DateTimeService dateTimeService;
	@Autowired
	private BackOfficePlLifeCycleCallbacksFactory lifeCycleCallbacksFactory;

	private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Buffer shared on this component; it holds entries between the one-argument and no-argument
	 * addPickList calls, and each flush empties it.
	 */
	List<BackOfficePickListEntry> backOfficePickListEntries = new ArrayList<>();

	public void addPickList(BackOfficePickListEntry entry) {
		backOfficePickListEntries.add(entry);
	}

	public void addPickList() {
		if (backOfficePickListEntries.isEmpty()) {
			return;
		} else {
			BackOfficePickListEntry pickListEntry = backOfficePickListEntries.iterator().next();
			String orderNumber = pickListEntry.getOrderNumber();

			// Every property update is cast to the named subtype. The values of all PICK_UP_TIME
			// properties are joined into one string.
			String pickUpDateString = pickListEntry.getPropertyUpdates().stream().filter(o -> "PICK_UP_TIME".equals(((BackOfficeNamedPropertyUpdate) o).getName()))
					.map(o -> o.getValue()).collect(Collectors.joining());

			Date pickUpDate = null;
			try {
				// Expects the pattern yyyy-MM-dd HH:mm:ss. A missing or unparsable value leaves
				// pickUpDate null instead of failing the pick list.
				pickUpDate = isoDateFormat.parse(pickUpDateString);
			} catch (ParseException e) {
				// Do nothing
			}

			List<PickListItem> items = backOfficePickListEntries.stream().map(getMapper()).filter(Objects::nonNull).collect(Collectors.toList());
			// The buffer is cleared before saving, so rejected entries are dropped, not
			// retried.
			backOfficePickListEntries.clear();

			// Items with a bad NUMBER_OF_ITEMS are left out; the items that reported SUCCESS
			// are saved.
			if (!items.isEmpty()) {
				PickList pickList = new PickList(null, orderNumber, dateTimeService.getCurrentDate(), dateTimeService.getCurrentDate(), pickUpDate, PickListStatus.NEW, pickListEntry.getBackOfficeCommand().getOutputFile(),
						items);
				pickListService.savePickList(pickList);
			}
		}
	}

	private Function<BackOfficePickListEntry, PickListItem> getMapper() {
		return entry -> {
			// Creates one set of callbacks per entry, so each entry reports its own result code.
			BackOfficePlLifeCycleCallbacks lifeCycleCallbacks = lifeCycleCallbacksFactory.create(entry);
			try {
				String itemId = entry.getItemId();

				String comment = null;
				int numberOfItems = 0;
				boolean replacementAllowed = false;
				for (BackOfficePropertyUpdate propertyUpdate : entry.getPropertyUpdates()) {
					String propertyName = ((BackOfficeNamedPropertyUpdate) propertyUpdate).getName();

					switch (propertyName) {
					case "COMMENT":
						comment = propertyUpdate.getValue();
						break;
					case "NUMBER_OF_ITEMS":
						// A non-integer value throws NumberFormatException, which is caught below;
						// a missing NUMBER_OF_ITEMS leaves the count at 0.
						numberOfItems = Integer.parseInt(propertyUpdate.getValue());
						break;
					case "REPLACEMENT_ALLOWED":
						// Boolean.parseBoolean never throws: only "true", in any letter case,
						// gives true, and anything else gives false.
						replacementAllowed = Boolean.parseBoolean(propertyUpdate.getValue());
						break;
					default:
						break;
					}
				}

				triggerAllCallbacks(lifeCycleCallbacks, ResultCode.SUCCESS);
				return new PickListItem(null, itemId, numberOfItems, replacementAllowed, comment, null, null, null);
			} catch (NumberFormatException e) {
				// The entry is reported as a syntax error and mapped to null, which the stream in
				// addPickList filters out.
				triggerAllCallbacks(lifeCycleCallbacks, ResultCode.ERROR_SYNTAX_ERROR);
				return null;
			}
		};
	}

}
