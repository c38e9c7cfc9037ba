/*
 * Mutable holder for one statistics report, with each section set through a setter; Lombok
 * generates the accessors, equals, hashCode and toString, so two reports compare and print field
 * by field.
 */
package se.tortevio.statistics.data;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class StatisticsData {

    /**
     * Fixed at 5 for every instance and only a getter exists; being final but not static, it still
     * takes part in equals, hashCode and toString.
     */
    @Setter(AccessLevel.NONE) @Getter
    private final int statisticsVersion = 5;

    @Getter @Setter
    private String serverId;

    @Getter @Setter
    private long timestamp;

    @Getter @Setter
    private StatisticsDataVersion version;

    @Getter @Setter
    private StatisticsDataSettings settings;

    @Getter @Setter
    private StatisticsDataInfrastructure infrastructure;

    @Getter @Setter
    private StatisticsDataUpdates updates;

    @Getter @Setter
    private StatisticsDataConfiguration configuration;

    @Getter @Setter
    private List<ItemStatistics> items;

    @Getter @Setter
    private StatisticsDataStoreInformation storeInformation;

    @Getter @Setter
    private StatisticsLicenses licenses;

    /**
     * Per-item entry whose equality covers all six fields, including the contents of the data map
     * and both flags.
     */
    @EqualsAndHashCode
    @ToString
    public static class ItemStatistics {

        @Getter @Setter
        private String id;
        @Getter @Setter
        private long date;
        @Getter @Setter
        private List<String> ids;
        @Getter @Setter
        private Map<String, String> data;
        @Getter @Setter
        private boolean delta;

        @Getter @Setter
        private boolean linked;
    }
}
