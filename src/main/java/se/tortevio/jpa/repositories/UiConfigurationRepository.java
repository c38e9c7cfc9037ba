/*
 * JPA repository for UiConfiguration rows keyed by Integer, queried by key and category.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.UiConfiguration;

@Repository
public interface UiConfigurationRepository extends JpaRepository<UiConfiguration, Integer> {

	List<UiConfiguration> findByKeyAndCategory(String key, String category);

	/**
	 * Removes every row with the key; needs an active transaction.
	 */
	void deleteByKey(String key);
}
