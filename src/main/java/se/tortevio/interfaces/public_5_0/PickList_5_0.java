/*
 * Returned by getPickLists, getPickList and createPickList. id is a boxed Long, but removePickList
 * takes a primitive long, so unboxing a null id for that call throws NullPointerException.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A click and collect pick list; status is the ordinal of the internal PickListStatus.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PickList_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String orderNumber;
    private Date created;
    private Date changed;
    private Date pickUpTime;
    private int status;
    private String outputFileName;
    private List<PickListItem_5_0> items;
}
