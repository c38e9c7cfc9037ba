/*
 * Spring Data CRUD repository for UserLoginTokenEntity rows keyed by String, with one bulk delete
 * of old tokens.
 */
package se.tortevio.jpa.repositories.usermanagement;

import java.util.Date;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.usermanagement.UserLoginTokenEntity;

@Repository
public interface UserLoginTokenRepository extends CrudRepository<UserLoginTokenEntity, String> {

	/**
	 * Deletes tokens created strictly before date in one statement; needs an active transaction.
	 */
	@Modifying
	@Query("delete from UserLoginTokenEntity t where t.dateCreated < :date")
	void cleanupExpiredTokens(@Param("date") Date date);
}
