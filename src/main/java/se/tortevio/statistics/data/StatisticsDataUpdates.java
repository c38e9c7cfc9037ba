/*
 * Bundles four lists of update-related records into one container, with nested classes for ESL and
 * PFI update statistics; Lombok's @Data generates accessors, equals, hashCode and toString for all
 * three classes.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.Data;
import se.tortevio.jpa.entity.backoffice.picklist.PickList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;

@Data
public class StatisticsDataUpdates {

	private List<EslUpdateStatistics> eslUpdates;
	private List<PfiUpdateStatistics> pfiUpdates;
	private List<PickList> pickLists;
	private List<TaskToLightList> taskToLightLists;	

	/**
	 * Statistics from ESL update operations.
	 */
	@Data
	public static class EslUpdateStatistics {
		
		private int id;
		private long date;
		private int numLinks;
		private int numUnlinks;
		private int numPriceChanges;
		/**
		 * These four state counters are independent fields; nothing in this class checks them
		 * against each other or against any total.
		 */
		private int numStateOk;
		private int numStateFailed;
		private int numStateRoaming;
		private int numStateWaitingForUpdate;
	}
	
	/**
	 * Statistics from PfiUpdate operations.
	 */
	@Data
	public static class PfiUpdateStatistics {
		
		private long id;
		private String command;
		/**
		 * Start and end times are plain longs with no ordering check.
		 */
		private long updateStartTime;
		private long updateEndTime;
		private String fileSize;
		private long numRecords;
		private long numErrorRecords;
	}
}
