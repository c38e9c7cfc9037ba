/*
 * Names one item property and a list of values. It is used in TaskToLightList_5_0.tasks, in
 * TaskToLightListTaskValue_5_0 and as input to createTaskToLightList.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A task of a task to light list: the item property it concerns and its values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightListTask_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private List<String> values;
}
