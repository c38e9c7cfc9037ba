/*
 * Holds pick list averages computed elsewhere, built through the static factory or the Lombok
 * constructors, and lets callers ask whether any average exists before showing them.
 */
package se.tortevio.jpa.entity.backoffice.picklist;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Averages over all pick lists: registered orders per week, items per order, picking time per
 * item in seconds, and the average number of orders for each day of the week (1 = Sunday).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PickListStatistics implements Serializable {

    private Long averageRegisteredOrders;
    private Long averageItemsPerOrder;
    private Long averagePickingTimePerItem;
    private Map<Integer, Long> orderDistribution;

    /**
     * The factory passes its arguments to the generated all-args constructor by position, and that
     * constructor follows field declaration order, so reordering the fields would put values in
     * the wrong fields.
     */
    public static PickListStatistics createPickListStatistics(Long averageRegisteredOrders, Long averageItemsPerOrder,
            Long averagePickingTimePerItem, Map<Integer, Long> orderDistribution) {
        return new PickListStatistics(averageRegisteredOrders, averageItemsPerOrder, averagePickingTimePerItem,
                orderDistribution);
    }

    /**
     * False when there were no pick lists to average.
     */
    public boolean hasStatisticValues() {
        // One non-null average is enough to give true. An empty distribution map counts as null,
        // so three null averages and an empty map give false.
        return averageRegisteredOrders != null || averageItemsPerOrder != null || averagePickingTimePerItem != null
                || (orderDistribution != null && !orderDistribution.isEmpty());
    }
}
