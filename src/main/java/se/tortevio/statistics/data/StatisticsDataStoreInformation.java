/*
 * Lombok data holder for store identity, address, statistics settings and business hour ranges. It
 * is gathered as statistics data, and Lombok generates accessors for every field.
 */
package se.tortevio.statistics.data;

import java.time.LocalTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The store's information and business hours, with the server's time zone so that the times
 * can be converted back.
 */
@Data
public class StatisticsDataStoreInformation {

	private Integer id;
	private String storeName;
	private String storeChain;
	private String address1;
	private String address2;
	private String address3;
	private String zipCode;
	private String country;
	private boolean statisticsEnabled;
	private int timeOffset;
	private String timeZone;
	private List<StoreBusinessHoursStatistics> storeBusinessHoursStatistics;

	/**
	 * Opening hours from fromDay fromTime to toDay toTime.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class StoreBusinessHoursStatistics {

		/**
		 * Days are free text, not an enum, so day names are not checked here.
		 */
		private String fromDay;
		private String toDay;
		/**
		 * LocalTime carries no date or zone, so converting these times needs the timeZone of the
		 * enclosing object.
		 */
		private LocalTime fromTime;
		private LocalTime toTime;
	}
}
