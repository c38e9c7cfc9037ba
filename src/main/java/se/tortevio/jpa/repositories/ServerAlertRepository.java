/*
 * Spring Data CRUD repository for ServerAlert rows keyed by Long, adding a lookup of alerts
 * stamped strictly before a given date.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.alert.ServerAlert;

@Repository
public interface ServerAlertRepository extends CrudRepository<ServerAlert, Long> {

	List<ServerAlert> findByTimeStampBefore(Date threshold);
}
