/*
 * Repository for daily transmission-time statistics, keyed by a composite id that includes a date,
 * with a bulk purge of older rows.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.TransmissionTimeDailyEntity;
import se.tortevio.jpa.entity.TransmissionTimeDailyEntityPK;

/**
 * Transmission time daily statistics repository
 */
@Repository
public interface TransmissionTimeDailyRepository extends CrudRepository<TransmissionTimeDailyEntity, TransmissionTimeDailyEntityPK> {
  
  /**
   * The date is compared as a string, so the ordering is lexical. Rows sort by age only if the
   * stored format orders that way, such as year-first fixed-width text.
   */
  @Modifying
  @Query(value = "DELETE FROM TransmissionTimeDailyEntity t WHERE t.id.date < :date")
  void purgeOldData(@Param("date") String date);
}
