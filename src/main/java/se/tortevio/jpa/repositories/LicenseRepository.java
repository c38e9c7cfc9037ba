/*
 * Spring Data CRUD repository for LicenseEntity rows keyed by Long, with no queries of its own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.LicenseEntity;

@Repository
public interface LicenseRepository extends CrudRepository<LicenseEntity, Long> {
}
