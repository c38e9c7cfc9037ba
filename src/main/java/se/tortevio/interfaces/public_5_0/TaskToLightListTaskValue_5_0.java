/*
 * Holds the task bean itself. Lombok equality compares that task by property and values, so equal
 * tasks match even when they are different instances.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * The value of one task for one item of a task to light list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightListTaskValue_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaskToLightListTask_5_0 task;
    private String value;
}
