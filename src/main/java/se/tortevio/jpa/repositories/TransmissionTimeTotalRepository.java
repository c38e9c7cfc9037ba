package se.tortevio.jpa.repositories;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.TransmissionTimeTotalEntity;
import se.tortevio.jpa.entity.TransmissionTimeTotalEntityPK;

/**
 * Transmission time total statistics repository
 */
@Repository
public interface TransmissionTimeTotalRepository extends CrudRepository<TransmissionTimeTotalEntity, TransmissionTimeTotalEntityPK> {

}
