/*
 * Spring Data CRUD repository for GroupEntity rows keyed by Long, with one JPQL lookup.
 */
package se.tortevio.jpa.repositories.usermanagement;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.usermanagement.GroupEntity;

/**
 * Joins each group's externalGroups values, keeping groups with one equal to the argument;
 * distinct lists each group once.
 */
@Repository
public interface GroupRepository extends CrudRepository<GroupEntity, Long> {

	/**
	 * Local groups that an external directory group maps to.
	 */
	@Query("select distinct g from NewGroup g join g.externalGroups e where e = :externalGroup")
	List<GroupEntity> findByExternalGroups(@Param("externalGroup") String externalGroup);
}
