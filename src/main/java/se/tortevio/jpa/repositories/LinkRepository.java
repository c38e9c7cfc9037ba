/*
 * Spring Data CRUD repository for LinkEntity rows keyed by Long, with lookups by plId and of
 * distinct model ids.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.LinkEntity;

@Repository
public interface LinkRepository extends CrudRepository<LinkEntity, Long> {

	/**
	 * No matching link gives an empty list, not null.
	 */
	List<LinkEntity> findByPlId(long plId);

	/**
	 * The ESL models that have at least one link.
	 */
	@Query("select distinct l.modelId from LinkEntity l")
	List<Integer> findUniqueEslModels();
}
