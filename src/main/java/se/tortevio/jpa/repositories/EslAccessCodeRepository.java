/*
 * Spring Data CRUD repository for EslAccessCode rows keyed by String, with lookups by released
 * flag and by barcode.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.EslAccessCode;

@Repository
public interface EslAccessCodeRepository extends CrudRepository<EslAccessCode, String> {

	/**
	 * Rows whose released flag equals the argument; an empty list when none match.
	 */
	List<EslAccessCode> findByReleased(boolean released);

	/**
	 * Returns null when the label has no access code row.
	 */
	@Query("select e.accessCode from EslAccessCode e where e.barcode = :barcode")
	Integer findOneAccessCode(@Param("barcode") String barcode);
}
