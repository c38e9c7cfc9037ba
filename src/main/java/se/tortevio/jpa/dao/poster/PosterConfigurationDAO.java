/*
 * Reads poster configurations through named queries. getPoster finds one by the barcode string of
 * a label, and getPosters returns all of them.
 */
package se.tortevio.jpa.dao.poster;

import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterConfiguration;
import se.tortevio.jpa.PricerSpringDAOBase;

@Repository("PosterConfigurationDAO")
public class PosterConfigurationDAO extends PricerSpringDAOBase<PosterConfiguration> {

  public PosterConfigurationDAO()
  {
    super(PosterConfiguration.class);
  }

  public PosterConfiguration getPoster(ValidESLBarcode hwid) {

    Query q = getEntityManager().createNamedQuery("PosterConfigQueries.FindByHwid");
    q.setParameter("hwid", hwid.getBarcode());
    try {
      // A missing match gives null. More than one match is not caught here, so JPA's
      // NonUniqueResultException reaches the caller.
      return (PosterConfiguration) q.getSingleResult();
    } catch (NoResultException nre) {
      return null;
    }

  }

  public List<PosterConfiguration> getPosters() {

    Query q = getEntityManager().createNamedQuery("PosterConfigQueries.FindAll");
    return q.getResultList();

  }
}
