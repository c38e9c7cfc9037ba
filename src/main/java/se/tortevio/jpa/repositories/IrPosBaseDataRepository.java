/*
 * Spring Data repository for IrPosBaseDataEntity rows keyed by Long: reads rows by raw barcode and
 * job, lists a job's barcodes, and bulk-deletes rows by age or job.
 */
package se.tortevio.jpa.repositories;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.IrPosBaseDataEntity;

@Repository
public interface IrPosBaseDataRepository extends CrudRepository<IrPosBaseDataEntity, Long> {

	List<IrPosBaseDataEntity> findByRawBarcodeAndJobId(String rawBarcode, String jobId);

	@Query("select distinct d.rawBarcode from IrPosBaseDataEntity d where d.jobId = :jobId")
	Set<String> findBarcodesByJobId(@Param("jobId") String jobId);

	/**
	 * One statement deletes rows transmitted strictly before the cutoff; both deletes need an
	 * active transaction and bypass entities already loaded.
	 */
	@Modifying
	@Query("delete from IrPosBaseDataEntity d where d.transmitTime < :before")
	void purgeOldData(@Param("before") Timestamp before);

	@Modifying
	@Query("delete from IrPosBaseDataEntity d where d.jobId = :jobId")
	void deleteByJobId(@Param("jobId") String jobId);
}
