/*
 * Spring Data CRUD repository for FingerprintCalibration rows keyed by String, adding no queries
 * beyond the inherited ones.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.FingerprintCalibration;

@Repository
public interface FingerprintCalibrationRepository extends CrudRepository<FingerprintCalibration, String> {
}
