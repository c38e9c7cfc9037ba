/*
 * Spring Data CRUD repository for GlobalParameterEntity rows keyed by String, with no queries of
 * its own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.GlobalParameterEntity;

@Repository
public interface GlobalParameterRepository extends CrudRepository<GlobalParameterEntity, String> {
}
