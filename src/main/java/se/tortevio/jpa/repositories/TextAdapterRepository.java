/*
 * Repository for text adapter configurations. It supports deleting a configuration by alias or id,
 * and bulk-deleting the field properties that belong to a configuration.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.TextAdapterConfiguration;

/**
 * Repository for the text adapter
 */

@Repository
public interface TextAdapterRepository extends CrudRepository<TextAdapterConfiguration, Long> {
  
  /**
   * Overridden to return List instead of the inherited Iterable.
   */
  @Override
  public List<TextAdapterConfiguration> findAll();
  
  @Modifying
  public void deleteByAlias(String alias);

  @Modifying
  public void deleteById(long adapterId);

  /**
   * This is a bulk JPQL delete, so it skips entity cascades and leaves any already-loaded property
   * entities in the persistence context unchanged.
   */
  @Modifying
  @Query(value="delete from TextAdapterConfigurationProperty where configuration.id = :id")
  public void removeFieldProperties(@Param("id") long adapterId);
}
