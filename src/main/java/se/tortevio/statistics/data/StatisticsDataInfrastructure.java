/*
 * Plain data holders for infrastructure statistics: lists of transceiver, basestation and ESL
 * records, each a Lombok @Data class that gets generated getters, setters, equals, hashCode and
 * toString.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.Data;

@Data
public class StatisticsDataInfrastructure {
    private List<TransceiverStatistics> transceivers;
    private List<BasestationStatistics> basestations;
    private List<EslStatistics> esls;

    @Data
    public static class TransceiverStatistics {
	private String hardwareId;
	private String softwareId;
	private String state;
	private String type;
	private String family;
	private long failTime;
    }

    @Data
    public static class BasestationStatistics {
	private String name;
	private String address;
	private String hardwareId;
	private String state;
	private String type;
	private String typeDescription;
    }

    @Data
    public static class EslStatistics {
	/**
	 * Unlike the other nested classes, type here is an int rather than a String.
	 */
	private int type;
	private String productName;
	private int numLinked;

	// OK, FAILED, ROAMING, WAITING_FOR_UPDATE
	private int numStateOk;
	/**
	 * Each counter is a separate tally, and nothing in this class makes the state or battery
	 * counts add up to numLinked.
	 */
	private int numStateFailed;
	private int numStateRomaing;
	private int numStateWaitingForUpdate;

	// OK, LOW, UNKNOWN
	private int numBatteryStateOk;
	private int numBatteryStateLow;
	private int numBatteryStateUnknown;
    }
}
