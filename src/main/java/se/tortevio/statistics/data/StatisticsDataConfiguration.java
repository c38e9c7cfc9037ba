/*
 * Holds a report's configuration section as three lists: item field entries, EslModelsStatistics
 * entries and remote scheduled jobs; Lombok supplies the accessors, equals, hashCode and toString.
 */
package se.tortevio.statistics.data;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.Remote.RemoteScheduledJob;

@ToString
@EqualsAndHashCode
public class StatisticsDataConfiguration {
    /**
     * These three lists have package-private access, so classes in this package can also read or
     * replace them without the setters.
     */
    @Getter
    @Setter
    List<ItemConfigurationStatistics> items;

    @Getter
    @Setter
    List<EslModelsStatistics> eslModels;

    @Getter
    @Setter
    List<RemoteScheduledJob> jobs;


    @ToString
    @EqualsAndHashCode
    public static class EslModelsStatistics {
        @Getter
        @Setter
        private int id;

        @Getter
        @Setter
        private String productName;

        /**
         * Lombok drops the is prefix for a boolean field, so the accessors are isDefault() and
         * setDefault(boolean).
         */
        @Getter
        @Setter
        private boolean isDefault;

        @Getter @Setter
        private int flashOnTime;
        @Getter @Setter
        private int flashOffTime;

        @Getter @Setter
        private int scrollTime;

        @Getter @Setter
        private String orientation;

        /**
         * One annotation covers all three ints, so each gets its own getter and setter.
         */
        @Getter @Setter
        private int horizontalSplits, verticalSplits, splitLineWidth;

        @Getter @Setter
        private boolean disabled;


        @Getter @Setter
        private int numPriceViews;

        @Getter @Setter
        private int numOverlayViews;

        @Getter @Setter
        private int numInfoViews;

        @Getter @Setter
        private int numLinked;
    }

    @ToString
    @EqualsAndHashCode
    public static class ItemConfigurationStatistics {
        @Getter @Setter
        private String fieldName;

        @Getter @Setter
        private boolean priceField;
    }
}
