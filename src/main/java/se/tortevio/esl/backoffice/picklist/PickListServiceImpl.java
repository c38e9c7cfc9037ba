/*
 * Manages pick lists and their items through the repositories. It handles saving, lookup, status
 * changes, picking and expiry. Completing a list triggers the output file writer. It also keeps
 * weekly pick statistics in a field that a scheduled job refreshes and readers fill on demand.
 */
package se.tortevio.esl.backoffice.picklist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListItem;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatistics;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;
import se.tortevio.jpa.repositories.PickListItemRepository;
import se.tortevio.jpa.repositories.PickListRepository;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseRequired;

@Service("PickListService")
public class PickListServiceImpl implements PickListServiceInternal {

	private static final Logger log = LogManager.getLogger(PickListServiceImpl.class);
	
	/**
	 * pickListStatistics is the cached result of the last statistics run. It stays null until the
	 * first run.
	 */
	private PickListRepository pickListRepository;
	private PickListItemRepository pickListItemRepository;
	private SystemParameterInternal systemParameter;
	private DateTimeService dateTimeService;
	private PickListOutputFileWriter pickListOutputFileWriter;
	private PickListStatistics pickListStatistics;
	
	@Autowired
	public PickListServiceImpl(PickListRepository pickListRepository, PickListItemRepository pickListItemRepository, 
			SystemParameterInternal systemParameter, DateTimeService dateTimeService, PickListOutputFileWriter pickListOutputFileWriter) {
		this.pickListRepository = pickListRepository;
		this.pickListItemRepository = pickListItemRepository;
		this.systemParameter = systemParameter;
		this.dateTimeService = dateTimeService;
		this.pickListOutputFileWriter = pickListOutputFileWriter;
	}
	
	@Transactional
	@LicenseRequired(LicenseFeature.FEATURE_CLICK_AND_COLLECT)
	@Override
	public PickList savePickList(PickList pickList) {
		return pickListRepository.save(pickList);
	}

	@Override
	public Page<PickList> getPickLists(Pageable p, PickListStatus pickListStatus) {
		Page<PickList> pickLists;
		if (pickListStatus == null) {
			pickLists = pickListRepository.findAll(p);
		} else {
			pickLists = pickListRepository.findByStatus(p, pickListStatus);
		}
		return pickLists;
	}
	
	@Transactional(readOnly = true)
	@Override
	public PickList getPickList(Long pickListId) {
		PickList pickList = pickListRepository.findOne(pickListId);
		return pickList;
	}
	
	@Transactional(readOnly = true)
	@Override
	public PickList getPickList(String orderNumber) {
		PickList pickList = pickListRepository.findByOrderNumber(orderNumber);
		return pickList;
	}
	
	@Transactional
	@Override
	public void removePickList(Long id) {
		pickListRepository.delete(id);
	}
	
	@Transactional
	@Override
	public void removeExpiredPickLists() {
		// The history parameter is in days. For example, 30 days gives 30 × 86,400,000 =
		// 2,592,000,000 ms, and lists created before now minus that are deleted.
		long days = systemParameter.getInt(SystemParameters.BACK_OFFICE_HISTORY);
		long milliseconds = days
				* 24l * 60l * 60l * 1000l;
		Date threshold = new Date(dateTimeService.getCurrentTimeMillis() - milliseconds);
		Iterable<PickList> expired = pickListRepository.findByCreatedBefore(threshold);
		pickListRepository.delete(expired);
	}
	
	@Transactional
	@Override
	public void changePickListStatus(Long id, PickListStatus pickListStatus) {
		PickList pickList = pickListRepository.findOne(id);
		pickList.setStatus(pickListStatus);
		pickList.setChanged(dateTimeService.getCurrentDate());
		// The output file is written only on the move to COMPLETED. The writer swallows its own
		// errors, so a failed write does not roll back the status change.
		if (pickListStatus == PickListStatus.COMPLETED) {
			pickListOutputFileWriter.writeFile(pickList);
		}
	}
	
	@Transactional
	@Override
	public void pickItem(Long id, String actualItemId) {
		PickListItem pickListItem = pickListItemRepository.findOne(id);
		List<String> actualItemIds = pickListItem.getActualItemIds();
		if (actualItemIds == null) {
			actualItemIds = new ArrayList<>();
		}
		actualItemIds.add(actualItemId);
		pickListItem.setActualItemIds(actualItemIds);
		pickListItem.setPickTime(dateTimeService.getCurrentDate());
	}

	@Transactional
	@Override
	public void skipRemainingItems(Long id) {
		PickListItem pickListItem = pickListItemRepository.findOne(id);
		pickListItem.setPickTime(dateTimeService.getCurrentDate());
	}
	
	@Transactional
	@Override
	public void unpickAllItems(Long id) {
		PickListItem pickListItem = pickListItemRepository.findOne(id);
		pickListItem.setActualItemIds(null);
		pickListItem.setPickTime(null);
	}

	@Override
	public PickListStatistics getPickListStatistics() {
		// Don't use cached empty statistics
		if (pickListStatistics == null || !pickListStatistics.hasStatisticValues()) {
			updatePickListStatistics();
		}
		return pickListStatistics;
	}
	
	// Every Monday at 01:00
	@Scheduled(cron = "0 0 1 * * MON")
	@Override
	public void updatePickListStatistics() {
		log.info("L44284 : Updating Pick List Statistics");
		Long avgRegOrders = pickListRepository.getAverageRegisteredOrders();
		Long avgItems = pickListItemRepository.getAverageItemsPerOrder();
		Long avgPickTime = pickListItemRepository.getAveragePickingTimePerItem();
		// Each distribution row is [day as Integer, value as BigDecimal]. longValue drops any
		// fraction, and a repeated day overwrites the earlier value.
		List<Object[]> orderDistribution = pickListRepository.getOrderDistribution();
		HashMap<Integer, Long> distribution = new HashMap<>();
		for (Object[] dist : orderDistribution) {
			Integer day = (Integer) dist[0];
			Long value = ((BigDecimal) dist[1]).longValue();
			distribution.put(day, value);
		}
		// The field is replaced as a whole, so readers see either the old statistics or the new
		// ones.
		pickListStatistics = PickListStatistics.createPickListStatistics(avgRegOrders, avgItems, avgPickTime, distribution);
	}
}
