/*
 * Spring Data repository for PickList rows keyed by Long: lookups by status with paging, by order
 * number and by creation date, plus native MySQL statistics.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.picklist.PickListStatus;

/**
 * 52 lists over 3 distinct year-weeks give 17.33, rounded to 17.
 */
@Repository
public interface PickListRepository extends PagingAndSortingRepository<PickList, Long> {

	Page<PickList> findByStatus(Pageable pageable, PickListStatus status);

	/**
	 * Single-result lookup: null when no list has the number, an exception when several do.
	 */
	PickList findByOrderNumber(String orderNumber);

	/**
	 * Strictly before: a list created exactly at the threshold is left out.
	 */
	List<PickList> findByCreatedBefore(Date threshold);

	/**
	 * Average number of pick lists registered per week, over the weeks that have any.
	 */
	@Query(value = "SELECT ROUND(COUNT(*) / COUNT(DISTINCT YEARWEEK(CREATED))) FROM pick_list", nativeQuery = true)
	Long getAverageRegisteredOrders();

	/**
	 * Each row is [Integer day of week (1 = Sunday), BigDecimal average number of pick lists
	 * registered on that weekday].
	 */
	@Query(value = "SELECT DAYOFWEEK(d.DAY), AVG(d.ORDERS) FROM (SELECT DATE(CREATED) AS DAY, COUNT(*) AS ORDERS FROM pick_list GROUP BY DATE(CREATED)) d GROUP BY DAYOFWEEK(d.DAY)", nativeQuery = true)
	List<Object[]> getOrderDistribution();
}
