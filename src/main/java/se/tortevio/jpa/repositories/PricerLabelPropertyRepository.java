/*
 * Spring Data CRUD repository for PricerLabelProperty rows keyed by String, with a lookup of the
 * current property.
 */
package se.tortevio.jpa.repositories;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PricerLabelProperty;

@Repository
public interface PricerLabelPropertyRepository extends CrudRepository<PricerLabelProperty, String> {

	/**
	 * Empty Optional when none matches.
	 */
	Optional<PricerLabelProperty> findByBarcodeAndNameAndCurrentTrue(String barcode, String name);
}
