/*
 * Spring Data CRUD repository for UserEntity rows keyed by Long, with lookup and deletion by
 * username.
 */
package se.tortevio.jpa.repositories.usermanagement;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.usermanagement.UserEntity;

@Repository
public interface UserRepository extends CrudRepository<UserEntity, Long> {

	/**
	 * Returns null when no user has the name.
	 */
	UserEntity findByUsername(String username);

	/**
	 * Derived delete; needs an active transaction.
	 */
	void deleteByUsername(String username);
}
