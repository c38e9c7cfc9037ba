/*
 * Repository of label images keyed by the composite PricerlabelImageEntityPK. Its bulk JPQL
 * updates and deletes act on rows matched by raw barcode, register and image type without loading
 * them, so entities already in the persistence context are not updated.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.jpa.entity.PricerlabelImageEntity;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;

@Repository
public interface PricerLabelImageRepository extends CrudRepository<PricerlabelImageEntity, PricerlabelImageEntityPK> {

    /**
     * Removes every image of one label, across all registers and types.
     */
    @Modifying
    @Query(value = "delete from PricerlabelImageEntity p where p.rawBarcode=:barcode")
	void removeAllImages(@Param("barcode") String rawBarcode);

    /**
     * Parameters bind by name, so their order here does not have to follow the query; it retypes
     * every image in one register of one label.
     */
    @Modifying
    @Query(value = "update PricerlabelImageEntity p SET p.imageType=:dst WHERE p.rawBarcode=:barcode and p.register=:register")
	void changeType(@Param("barcode") String dstRawBarcode, @Param("register") int register, @Param("dst") DmImageType imageType);

    /**
     * Deletes only the image of the given type in one register; matching no row just returns, so
     * it can run before an insert.
     */
    @Modifying
    @Query(value = "delete from PricerlabelImageEntity p " +
            " WHERE p.rawBarcode=:barcode and p.register=:register and p.imageType=:dmImageType")
    void deleteIfExists(@Param("barcode") String barcode, @Param("register") int register, @Param("dmImageType") DmImageType dmImageType);


    /**
     * Overload without a type that removes images of every type in that register.
     */
    @Modifying
    @Query(value = "delete from PricerlabelImageEntity p " +
            " WHERE p.rawBarcode=:barcode and p.register=:register")
    void deleteIfExists(@Param("barcode") String barcode, @Param("register") int register);
}
