/*
 * Returned by getTaskToLightLists, getTaskToLightList and createTaskToLightList. id is a boxed
 * Long, but getTaskToLightList and removeTaskToLightList take a primitive long, so a null id
 * throws on unboxing.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A task to light list; source and status are the ordinals of the internal enums.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightList_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private int source;
    private Date created;
    private Date changed;
    private int status;
    private String outputFileName;
    private List<TaskToLightListItem_5_0> items;
    private List<TaskToLightListTask_5_0> tasks;
}
