/*
 * Spring Data CRUD repository for RetransmissionDetailEntity rows keyed by Long, with no queries
 * of its own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.RetransmissionDetailEntity;

@Repository
public interface RetransmissionDetailRepository extends CrudRepository<RetransmissionDetailEntity, Long> {
}
