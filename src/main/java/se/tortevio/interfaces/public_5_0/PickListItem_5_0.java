/*
 * One entry of PickList_5_0.items, also passed as a list to createPickList. numberOfItems and
 * allowReplacement read 0 and false when unset, while comment, actualItemIds and pickTime stay
 * null.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * One line of a pick list: item, count, replacement rule, comment, the items actually picked and when.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PickListItem_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private int numberOfItems;
    private boolean allowReplacement;
    private String comment;
    private List<String> actualItemIds;
    private Date pickTime;
}
