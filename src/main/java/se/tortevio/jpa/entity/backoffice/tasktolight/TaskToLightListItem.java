/*
 * Maps one item of a task to light list: its item id, its answer status and its answers to the
 * list's tasks. The answers live in a side table keyed by item id and task id, so each task has at
 * most one answer per item.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One item of a task to light list. Its task values are keyed by the id of the task they answer.
 */
@Entity
@Table(name = "task_to_light_list_item")
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = "taskToLightList")
@ToString(exclude = "taskToLightList")
public class TaskToLightListItem implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "ITEM_ID")
    private String itemId;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private TaskToLightListItemStatus status;

    /**
     * Loaded with the item by a separate select. Putting the same task id a second time replaces
     * the earlier answer instead of adding a row.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "task_to_light_list_item_task_value", joinColumns = @JoinColumn(name = "TASK_TO_LIGHT_LIST_ITEM_ID"))
    @MapKeyColumn(name = "TASK_ID")
    @Column(name = "VALUE")
    private Map<Long, String> taskValues;

    @Column(name = "STATUS_UPDATED_TIME")
    @Temporal(TemporalType.TIMESTAMP)
    private Date statusUpdatedTime;

    /**
     * Owning side of the link to the list. It is left out of equals, hashCode and toString so that
     * the list and its items don't call each other without end.
     */
    @ManyToOne
    @JoinColumn(name = "TASK_TO_LIGHT_LIST_ID")
    private TaskToLightList taskToLightList;
}
