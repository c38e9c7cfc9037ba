/*
 * Maps one task of a list: the item property it asks about, where that property comes from, and
 * the ordered answers allowed. The property passes through the nested converter as a plain name
 * string. The answers sit in a side table whose POSITION column keeps their order.
 */
package se.tortevio.jpa.entity.backoffice.tasktolight;

import java.io.Serializable;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;

/**
 * A question asked for every item of a list: the item property it concerns and the answers that
 * may be given.
 */
@Entity
@Table(name = "task_to_light_list_task")
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = "taskToLightList")
@ToString(exclude = "taskToLightList")
public class TaskToLightListTask implements Serializable {

    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Loaded values are rebuilt as new ItemPropertyName objects from the stored name alone.
     */
    @Column(name = "PROPERTY")
    @Convert(converter = PropertyNameConverter.class)
    private ItemPropertyName property;

    /**
     * The source type is stored by its constant name.
     */
    @Column(name = "SOURCE_TYPE")
    @Enumerated(EnumType.STRING)
    private ItemPropertyId.ItemPropertySourceType sourceType;

    /**
     * The order of the list is kept: the answer at index 0 gets POSITION 0, and reordering the
     * list rewrites the positions.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "task_to_light_list_task_value", joinColumns = @JoinColumn(name = "TASK_TO_LIGHT_LIST_TASK_ID"))
    @OrderColumn(name = "POSITION")
    @Column(name = "VALUE")
    private List<String> values;

    /**
     * Owning side of the link. It is kept out of equals, hashCode and toString so that tasks and
     * their list don't recurse into each other.
     */
    @ManyToOne
    @JoinColumn(name = "TASK_TO_LIGHT_LIST_ID")
    private TaskToLightList taskToLightList;

    /**
     * Stores the property by its name.
     */
    public static class PropertyNameConverter implements AttributeConverter<ItemPropertyName, String> {

        @Override
        public String convertToDatabaseColumn(ItemPropertyName attribute) {
            // Null stays null in both directions, so a task without a property stores a NULL
            // column.
            return attribute == null ? null : attribute.getName();
        }

        @Override
        public ItemPropertyName convertToEntityAttribute(String dbData) {
            return dbData == null ? null : new ItemPropertyName(dbData);
        }
    }
}
