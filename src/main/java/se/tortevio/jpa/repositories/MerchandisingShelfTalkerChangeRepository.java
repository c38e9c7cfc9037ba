/*
 * Spring Data CRUD repository for MerchandisingShelfTalkerChange rows keyed by Long, adding a
 * lookup by item id.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.backoffice.merchandising.MerchandisingShelfTalkerChange;

/**
 * The item lookup expects one row; Spring Data throws if several match.
 */
@Repository
public interface MerchandisingShelfTalkerChangeRepository extends CrudRepository<MerchandisingShelfTalkerChange, Long> {

	/**
	 * Returns null when the item has no change row.
	 */
	MerchandisingShelfTalkerChange findByItemId(String itemId);
}
