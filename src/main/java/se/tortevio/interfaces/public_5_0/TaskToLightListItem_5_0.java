/*
 * One entry of TaskToLightList_5_0.items. Each TaskToLightListTaskValue_5_0 in taskValues pairs a
 * TaskToLightListTask_5_0 with a value for this item, and statusUpdatedTime stays null unless set.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * An item of a task to light list; status is the ordinal of the internal item status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightListItem_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private int status;
    private Date statusUpdatedTime;
    private List<TaskToLightListTaskValue_5_0> taskValues;
}
