/*
 * Spring Data CRUD repository for TaskToLightListItem rows keyed by Long, with no queries of its
 * own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListItem;

@Repository
public interface TaskToLightListItemRepository extends CrudRepository<TaskToLightListItem, Long> {
}
