/*
 * Spring Data repository for PLRoamInfoEntity rows keyed by String, with a bulk update of roam
 * level and sweep by raw label barcode.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PLRoamInfoEntity;

/**
 * An unknown barcode updates nothing and raises no error.
 */
@Repository
public interface PLRoamInfoRepository extends CrudRepository<PLRoamInfoEntity, String> {

	/**
	 * A bulk update: it bypasses entities already loaded and needs an active transaction.
	 */
	@Modifying
	@Query("update PLRoamInfoEntity r set r.roamLevel = :roamLevel, r.roamSweep = :roamSweep where r.rawPlBarcode = :barcode")
	void saveRoamLevelValues(@Param("roamLevel") int roamLevel, @Param("roamSweep") int roamSweep, @Param("barcode") String barcode);
}
