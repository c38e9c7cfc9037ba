/*
 * Stores and queries base-data entities through the repository. The three writes (add, purge and
 * delete by job) run in transactions, while the two reads declare none.
 */
package se.tortevio.pricerlabel.service;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.IrPosBaseDataEntity;
import se.tortevio.jpa.repositories.IrPosBaseDataRepository;

@Service( "IrPosBaseDataService" )
public class IrPosBaseDataServiceImpl implements IrPosBaseDataService
{
	private static final Logger log = LogManager.getLogger( IrPosBaseDataServiceImpl.class );
	@Autowired
	private IrPosBaseDataRepository repo;

	@Autowired
	private SystemParameterInternal systemParameter;

	@Override
	@Transactional
	public void addBaseData( IrPosBaseDataEntity pData )
	{
		repo.save( pData );
	}

	@Override
	@Transactional
	public void purgeOldData()
	{
		GregorianCalendar cal = new GregorianCalendar();
		// The configured retention in days is negated and added to the current date to give the
		// purge cutoff. For example, a setting of 30 applied on the 31st yields the 1st of the
		// same month, and the calendar rolls back across month ends.
		int numberOfDays = 0 - systemParameter.getInt( SystemParameters.SYSTEMPURGE_IR_POS_BASE_DATA_DAYS );
		cal.add( Calendar.DAY_OF_MONTH, numberOfDays );
		repo.purgeOldData( new Timestamp( cal.getTimeInMillis() ) );
	}

	@Override
	public List<IrPosBaseDataEntity> getIrPosBaseData( ValidESLBarcode pBarcode, String pJobId )
	{
		// Rows are matched by the raw barcode string of the validated label.
		return repo.findByRawBarcodeAndJobId( pBarcode.getBarcode(), pJobId );
	}

	@Override
	public Set<ValidESLBarcode> getBarcodesAffectedByJob( String pJobId )
	{
		Set<String> barcodesByJobId = repo.findBarcodesByJobId( pJobId );

		// Stored strings that fail barcode validation map to null instead of failing the call, and
		// those nulls are collected into the returned set.
		return barcodesByJobId.stream().map( ( b ) -> {
			try
			{
				return new ValidESLBarcode( b );
			}
			catch( InvalidBarcodeException e )
			{
				return null;
			}
		} ).collect( Collectors.toSet() );
	}

	@Override
	@Transactional
	public void deleteByJobId( String pJobId )
	{
		repo.deleteByJobId( pJobId );
	}
}
