/*
 * Spring Data repository for TaskToLightList rows keyed by Long, with paged lookup by status and
 * lookup by creation date.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightList;
import se.tortevio.jpa.entity.backoffice.tasktolight.TaskToLightListStatus;

@Repository
public interface TaskToLightListRepository extends PagingAndSortingRepository<TaskToLightList, Long> {

	Page<TaskToLightList> findByStatus(Pageable pageable, TaskToLightListStatus status);

	/**
	 * Strictly before: a list created exactly at the threshold is left out.
	 */
	List<TaskToLightList> findByCreatedBefore(Date threshold);
}
