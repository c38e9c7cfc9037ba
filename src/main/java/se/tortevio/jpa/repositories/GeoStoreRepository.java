/*
 * Repository of geo store records, with paged queries sorted newest created first.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.GeoStoreEntity;

@Repository
public interface GeoStoreRepository extends CrudRepository<GeoStoreEntity, Long> {

	/**
	 * The Pageable caps and offsets the rows, so PageRequest.of(0, 1) returns only the newest
	 * record.
	 */
	@Query("select g from GeoStoreEntity g order by g.created desc")
	List<GeoStoreEntity> findOrderedByCreated(Pageable pageable);

	/**
	 * Same ordering and paging, limited to records whose routing is set.
	 */
	@Query("select g from GeoStoreEntity g where g.routing != null order by g.created desc")
	List<GeoStoreEntity> findPublishedOrderedByCreated(Pageable pageable);

}
