/*
 * Finds labels that have no server access code but whose label type supports access codes. It asks
 * the device capability reader for every driver type with the ACCESS_CODE feature. It then builds
 * a JPQL query with one positional parameter per type, binds them and returns the result.
 */
package se.tortevio.jpa.repositories;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.jpa.entity.PricerLabelEntity;

public class PricerLabelRepositoryImpl implements PricerLabelRepositoryCustom {

  /**
   * This stays null until the container calls setEntityManager, so the query method only works on
   * a container-managed instance.
   */
  private EntityManager entityManager;

  @Override
  public List<PricerLabelEntity> findByServerAccessCodeIsNull() {
    StringBuilder query = new StringBuilder("select p from PricerLabelEntity p where p.serverAccessCode is empty and p.plType in (");

    // Get all device types with access code support
    List<Integer> plTypes=
        PricerApplicationContextHolder
            .getBean(DeviceCapabilityReaderInternal.class)
            .getAllDeviceCapabilities().stream()
            .map(DeviceCapabilities::getDriverType)
            .filter(o -> o.hasFeature(EslFeature.ACCESS_CODE, null))
            .map(EslDriverType::getType)
            .collect(Collectors.toList());

    // Without such a type no label can get an access code, and "in ()" is no valid query.
    if (plTypes.isEmpty()) {
      return Collections.emptyList();
    }

    // add parameters for all the pl_types
    for(Integer ignored : plTypes) {
      // If two capabilities share a driver type, that type is bound twice, which does not change
      // the result of the IN clause.
      query.append("?,");
    }
    // Drops the trailing comma. For example, three types give "?,?,?," and this becomes "?,?,?",
    // so the clause is closed as "in (?,?,?)".
    query = new StringBuilder(query.substring(0, query.length() - 1));

    query.append(")");

    Query q = this.entityManager.createQuery(query.toString());

    // setting the parameters
    int i = 0;
    for(Integer plType : plTypes){
      // Positional parameters are 1-based, so the pre-increment binds the types to positions 1, 2
      // and 3 in list order.
      q.setParameter(++i, plType);
    }

    return q.getResultList();

  }

  /**
   * The container injects its shared EntityManager through this setter.
   */
  @PersistenceContext
  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }
}
