/*
 * Spring repository for poster designs that also lets callers flush their pending changes.
 */
package se.tortevio.jpa.dao.poster;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.PosterDesignEntity;

@Repository("PosterDesignDAO")
public class PosterDesignDAO extends PricerSpringDAOBase<PosterDesignEntity> {

  public PosterDesignDAO()
  {
    super(PosterDesignEntity.class);
  }

  /**
   * Writes pending changes to the database right away, so generated values and constraint errors
   * appear now rather than at commit; JPA requires an active transaction for this.
   */
  public void flush() {
    getEntityManager().flush();
  }
}
