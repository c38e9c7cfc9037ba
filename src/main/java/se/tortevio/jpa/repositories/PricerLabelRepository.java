/*
 * Spring Data repository for Pricer labels that adds targeted single-column updates keyed by
 * barcode, along with counting and grouping queries used for statistics. It also inherits the
 * hand-built lookup from PricerLabelRepositoryCustom. Every @Modifying method runs a bulk update,
 * so it needs an active transaction and bypasses entities already loaded in the persistence
 * context.
 */
package se.tortevio.jpa.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.jpa.entity.PricerLabelEntity;

/**
 * Pricer Label Repository
 *
 */
@Repository
public interface PricerLabelRepository extends CrudRepository<PricerLabelEntity, String>, PricerLabelRepositoryCustom {
	
  /**
   * Selects labels with plState 0 whose own accessCode does not match the accessCode held by their
   * serverAccessCode.
   */
  @Query("select p from #{#entityName} p where (p.accessCode = null or p.accessCode != p.serverAccessCode.accessCode) " +
      "and p.plState = 0")
	List<PricerLabelEntity> findByServerAccessCodeIsInvalid();

	/**
	 * This native SQL writes the column directly, so a PricerLabelEntity already loaded in the
	 * current persistence context keeps its old in-memory value.
	 */
	@Modifying
	@Query(
      value = "UPDATE pricerlabel SET ACCESS_CODE_RELEASED=1 WHERE PLBARCODE=:barcode", nativeQuery = true)	
	void setAccessCodeReleased(@Param("barcode") String barcode);

  /**
   * These updates match on rawBarcode and return void, so an unknown barcode changes no rows and
   * raises no error.
   */
  @Modifying
  @Query("update PricerLabelEntity pl SET pl.rawHomeSubcell=:id WHERE pl.rawBarcode=:barcode")
  void saveHomeSubcell(@Param("id") String homeSubcell, @Param("barcode") String barcode);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.keycodeStatus=:kc WHERE pl.rawBarcode=:barcode")
  void saveKeyCodeStatus(@Param("kc") byte keycodeStatus, @Param("barcode") String barcode);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.preloaded=:pre WHERE pl.rawBarcode=:barcode")
  void savePreloaded(@Param("pre") Boolean preloaded, @Param("barcode") String barcode);

  /**
   * Counts labels whose preloaded column equals the given flag.
   */
  @Query("select count(pl) from PricerLabelEntity pl where pl.preloaded=:val")
  long countByPreloaded(@Param("val") Boolean preloaded);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.batteryState=:bs WHERE pl.rawBarcode=:barcode")
  void saveEslBatteryState(@Param("bs") ESLBatteryState batteryState, @Param("barcode") String barcode);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.lowBatteryDate=:lbd WHERE pl.rawBarcode=:barcode")
  void saveEslLowBatteryDate(@Param("lbd") Date lowBatteryDate, @Param("barcode") String barcode);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.lastOverlayData=:ovl WHERE pl.rawBarcode=:barcode")
  void saveLastOverlayData(@Param("ovl") String overlayData, @Param("barcode") String barcode);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.subcells=:subcells WHERE pl.rawBarcode=:barcode")
  void saveSubcells(@Param("subcells") String subcells, @Param("barcode") String barcode);

  @Modifying  
  @Query("update PricerLabelEntity pl SET pl.accessCode=:ac WHERE pl.rawBarcode=:barcode")
  void saveAccessCode(@Param("ac") Integer accessCode, @Param("barcode") String barcode);

  /**
   * Each element is an Object[] pair of state and count. COUNT on the grouped column skips nulls,
   * so a group of labels with a null state reports 0.
   */
  @Query("SELECT pl.plState, COUNT(pl.plState) FROM PricerLabelEntity pl GROUP BY pl.plState")
  List<Object> getEslStates();

  @Query("SELECT pl.batteryState, COUNT(pl.batteryState) FROM PricerLabelEntity pl GROUP BY pl.batteryState")
  List<Object> getEslBatteryStates();

  /**
   * Counts joined PRICERLABEL–ECLINK rows, so a label with several ECLINK rows is counted once per
   * row.
   */
  @Query(value = "SELECT COUNT(*) FROM PRICERLABEL, ECLINK WHERE PRICERLABEL.PLID = ECLINK.LINPLIDREF AND PRICERLABEL.PLTYPEIDREF IN (1224)", nativeQuery = true)
  long getNumIrKeys();
}
