/*
 * Repository of flash LED keep-alive records: barcode lookup, bulk delete by barcode, and a native
 * query that joins keep-alive rows to labels.
 */
package se.tortevio.jpa.repositories;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;

@Repository
public interface FlashLedKeepAliveRepository extends CrudRepository<FlashLedKeepAliveEntity, Long> {

    /**
     * Overloads CrudRepository's delete with a String barcode and removes every matching row in
     * one bulk statement; no match is not an error.
     */
    @Modifying
    @Query(value = "delete from FlashLedKeepAliveEntity f where f.rawBarcode = :barcode")
    void delete(@Param("barcode") String encodedBarcode);

    /**
     * Joins pricerlabel to flash_led_keep_alive on barcode and returns each distinct pair of type
     * and home subcell; each element is an Object[] of those two columns.
     */
    @Query(value = "SELECT p.PLTYPEIDREF, p.PLHOMESUBCELLID "
    	+ "FROM pricerlabel p, flash_led_keep_alive l "
    	+ "WHERE p.PLBARCODE=l.BARCODE "
    	+ "GROUP BY p.PLHOMESUBCELLID, p.PLTYPEIDREF", nativeQuery = true)
    List<Object> getTypeAndHomeSubcell();

    /**
     * Empty Optional when no row has the barcode; if several match, Spring Data throws
     * IncorrectResultSizeDataAccessException.
     */
    Optional<FlashLedKeepAliveEntity> findByRawBarcode(String rawBarcode);
}
