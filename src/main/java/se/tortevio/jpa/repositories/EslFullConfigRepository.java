/*
 * Spring Data CRUD repository for EslFullConfigEntity rows keyed by Long, with no queries of its
 * own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.EslFullConfigEntity;

@Repository
public interface EslFullConfigRepository extends CrudRepository<EslFullConfigEntity, Long> {
}
