/*
 * Plain CRUD access to article group configurations by Long id, with no queries of its own.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.ArticleGroupConfiguration;

@Repository
public interface ArticleGroupConfigurationRepository extends CrudRepository<ArticleGroupConfiguration, Long> {
}
