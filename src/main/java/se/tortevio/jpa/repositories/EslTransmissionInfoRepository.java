/*
 * Repository of ESL transmission info keyed by String, with one bulk update for the last
 * acknowledged protocol.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.EslTransmissionInfoEntity;

@Repository
public interface EslTransmissionInfoRepository extends CrudRepository<EslTransmissionInfoEntity, String> {

    /**
     * Sets lastackedprotocol on every row with this rawBarcode without loading entities; an
     * unknown barcode updates nothing and raises no error, and loaded instances are not refreshed.
     */
    @Modifying
    @Query("update EslTransmissionInfoEntity e SET e.lastackedprotocol=:prot WHERE e.rawBarcode=:barcode")
    void saveLastAckedProtocol(@Param("prot") String protocol, @Param("barcode")String barcode);

}
