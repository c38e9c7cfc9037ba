/*
 * Declares how base-data entities are added, looked up by label and job id, purged by age, and
 * deleted per job.
 */
package se.tortevio.pricerlabel.service;

import java.util.List;
import java.util.Set;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;

public interface IrPosBaseDataService
{
	public void addBaseData( IrPosBaseDataEntity data );

	public void purgeOldData();

	public List<IrPosBaseDataEntity> getIrPosBaseData( ValidESLBarcode barcode, String jobId );

	public Set<ValidESLBarcode> getBarcodesAffectedByJob( String jobId );

	public void deleteByJobId( String jobId );
}
