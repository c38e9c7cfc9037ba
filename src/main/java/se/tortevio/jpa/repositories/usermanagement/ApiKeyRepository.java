/*
 * Looks up and deletes API keys by username, with queries derived by Spring Data from the method
 * names.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.usermanagement.ApiKeyEntity;

public interface ApiKeyRepository extends CrudRepository<ApiKeyEntity, Long> {
  ApiKeyEntity findByUsername(String username);
  void deleteByUsername(String username);
}
