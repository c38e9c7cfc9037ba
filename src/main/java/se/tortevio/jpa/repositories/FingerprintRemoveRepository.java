/*
 * Spring Data CRUD repository for FingerprintRemove rows keyed by String, with no queries of its
 * own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.FingerprintRemove;

@Repository
public interface FingerprintRemoveRepository extends CrudRepository<FingerprintRemove, String> {
}
