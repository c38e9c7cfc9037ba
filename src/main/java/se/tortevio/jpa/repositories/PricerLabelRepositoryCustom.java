/*
 * Declares one query: the PricerLabelEntity rows whose server access code is null.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import se.tortevio.jpa.entity.PricerLabelEntity;

public interface PricerLabelRepositoryCustom {

	List<PricerLabelEntity> findByServerAccessCodeIsNull();
}
