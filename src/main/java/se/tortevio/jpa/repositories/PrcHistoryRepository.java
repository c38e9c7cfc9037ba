/*
 * Repository of PrcHistoryEntity records keyed by String; getAllHistory returns every record,
 * latest execution date first, with no paging.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.PrcHistoryEntity;

@Repository
public interface PrcHistoryRepository extends CrudRepository<PrcHistoryEntity, String> {

    @Query("select p from PrcHistoryEntity p order by p.executionDate desc")
    List<PrcHistoryEntity> getAllHistory();

}
