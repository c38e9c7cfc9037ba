/*
 * Adds internal operations: sending statistics when due, recording item changes as old and new
 * pairs, and saving what was recorded.
 */
package se.tortevio.statistics;

import se.tortevio.basesupport.pojo.iteminfo.Item;

public interface StatisticsServiceInternal extends StatisticsService {

    void sendStatisticsIfNeeded();

    void trackItemChanges(Item oldItem, Item newItem);

    void saveTrackedItemChanges();
}
