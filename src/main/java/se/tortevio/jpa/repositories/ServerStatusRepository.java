/*
 * Spring Data CRUD repository for ServerStatusEntity rows keyed by Long, with a lookup of one row
 * by subsystem and key.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.jpa.entity.ServerStatusEntity;

/**
 * Several rows for one pair make the lookup throw.
 */
@Repository
public interface ServerStatusRepository extends CrudRepository<ServerStatusEntity, Long> {

	/**
	 * Returns null when no value is stored for the pair.
	 */
	ServerStatusEntity findOneBySubsystemAndKey(ServerStatusSubsystem subsystem, ServerStatusKey key);
}
