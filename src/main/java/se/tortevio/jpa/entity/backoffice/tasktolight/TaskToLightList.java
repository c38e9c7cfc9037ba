/*
 * Maps one task to light list with its items and tasks. Saving or deleting the list also saves or
 * deletes both collections. Each child points back through its own taskToLightList field, and that
 * field holds the join column.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of items to light up, each with the tasks that the store staff answer for it.
 */
@Entity
@Table(name = "task_to_light_list")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskToLightList implements Serializable {

    /**
     * Assigned by the shared database-side generator on insert, so it stays null until the list is
     * saved.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * Stored as the constant name, so renaming a constant breaks rows already written, just as
     * reordering it breaks the API ordinals.
     */
    @Column(name = "SOURCE")
    @Enumerated(EnumType.STRING)
    private TaskToLightSource source;

    @Column(name = "CREATED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Column(name = "CHANGED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date changed;

    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private TaskToLightListStatus status;

    @Column(name = "OUTPUT_FILE_NAME")
    private String outputFileName;

    /**
     * The child side owns the foreign key, so a new item is linked only when its taskToLightList
     * is set to this list. Removing an item from this list deletes its row on flush. Both lists
     * load eagerly by separate selects, because Hibernate refuses to join-fetch two eager bags at
     * once.
     */
    @OneToMany(mappedBy = "taskToLightList", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<TaskToLightListItem> items;

    @OneToMany(mappedBy = "taskToLightList", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<TaskToLightListTask> tasks;
}
