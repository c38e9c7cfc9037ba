/*
 * Keeps a registry of labels enrolled in LED keep-alive, each with an expiry time, and queues the
 * requests that enable, refresh and disable it. register and unregister change the in-memory
 * registry under one write lock, persist the new state through the repository and queue per-label
 * setup requests. A removal with transmission leaves the label marked pending until
 * keepAliveSetupAck deletes it. Two scheduled tasks share the same registry: sendBroadcast queues
 * periodic keep-alive broadcasts, and cleanRegistry turns off expired labels and marks them
 * pending removal.
 */
package se.tortevio.pricerlabel.service;

import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.concurrent.BackgroundJobDispatcher;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAlive;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDKeepAliveSetup;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.storeinformation.StoreInformationServiceInternal;

@Service("FlashLedKeepAliveService")
public class FlashLedKeepAliveServiceImpl implements FlashLedKeepAliveService, LedInformation
{
	private static final Logger log = LogManager.getLogger( FlashLedKeepAliveServiceImpl.class );
	/**
	 * Start offset passed to isWithinBusinessHours in sendBroadcast; the value is -1800, and the
	 * end offset passed with it is 0.
	 */
	private static final int FLASH_LED_HEEP_ALIVE_START_OFFSET = -30 * 60;

	/**
	 * One read-write lock guards barcodeToTime, timeTobarcodes and pendingRemoval together, so the
	 * three change together. Lookups and the broadcast take the read side, and every mutation
	 * takes the write side.
	 */
	@SuppressWarnings( "squid:S2164" )
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock rLock = rwl.readLock();
	private final Lock wLock = rwl.writeLock();

	/**
	 * Maps each registered label to its keep-alive expiry in epoch milliseconds, which
	 * cleanRegistry compares with System.currentTimeMillis. A key here counts as registered,
	 * including labels that are pending removal.
	 */
	private final Map<ValidESLBarcode,Long> barcodeToTime = new HashMap<>();

	/**
	 * Holds labels whose turn-off has been queued but not yet acknowledged. Entries are added only
	 * for labels that are already keys of barcodeToTime.
	 */
	private final Set<ValidESLBarcode> pendingRemoval = new HashSet<>();

	/**
	 * Inverse of barcodeToTime, sorted by expiry so cleanRegistry can walk from the earliest time.
	 * Several labels may share one time, so removals must name both the time and the barcode.
	 */
	private final SortedSetMultimap<Long,ValidESLBarcode> timeTobarcodes = TreeMultimap.create();

	@Autowired
	private FlashLedKeepAliveDbService repo;

	@Autowired
	private PricerLabelValidationService validationService;

	@Autowired
	private SystemParameterInternal systemParameter;

	@Autowired
	private PLRequestQueue requestQueue;
	
	@Autowired
	private StoreInformationServiceInternal storeInformationService;
	
	@Autowired
	private BackgroundJobDispatcher dispatcher;

	@Autowired
	private LicenseServiceInternal licenseService;

	@Autowired
	private SubcellServiceInternal subcellService;

	@Autowired
	private DeviceCapabilityReaderInternal devCap;

	/**
	 * Runs once after injection and fills all three structures from the stored rows. Rows stored
	 * as REMOVAL_PENDING go back into pendingRemoval, so a setup ACK that arrives later still
	 * completes their removal.
	 */
	@PostConstruct
	void readFromDb()
	{
		repo.getAll().forEach( entity -> {
			barcodeToTime.put( entity.getBarcode(), entity.getValidUntil().getTime() );
			timeTobarcodes.put( entity.getValidUntil().getTime(), entity.getBarcode() );
			if( entity.getKeepAliveState() == LedKeepAliveState.REMOVAL_PENDING )
			{
				pendingRemoval.add( entity.getBarcode() );
			}
		} );
	}

	@Override
	public boolean contains( final ValidESLBarcode pBarcode )
	{
		rLock.lock();
		try
		{
			return barcodeToTime.containsKey( pBarcode );
		}
		finally
		{
			rLock.unlock();
		}
	}

	@Override
	public boolean containsNotPendingRemoval( final ValidESLBarcode pBarcode )
	{
		rLock.lock();
		try
		{
			return barcodeToTime.containsKey( pBarcode ) && !pendingRemoval.contains( pBarcode );
		}
		finally
		{
			rLock.unlock();
		}
	}

	/**
	 * Returns false and changes nothing when the license lacks the feature, the barcode is a
	 * broadcast address, the label is registered and not pending removal, or the label lacks the
	 * flashing LED feature. On success the label is stored until keepAliveUntil, persisted as OK,
	 * and a setup request with true is queued.
	 */
	@Override
	public boolean register( final ValidESLBarcode pBarcode, final long keepAliveUntil, final TransmissionPriority priority, final PLRequestWaiterer pl )
	{
		if( ! licenseService.hasFeature( LicenseFeature.FEATURE_ATTENTION_GRABBER ) )
		{
			log.debug( "L44486 : {} Trying to register with Flash Led Keep Alive, no license support for Led, ignoring.", pBarcode );
			return false;
		}
		
		if( pBarcode.isBroadcastESL() )
		{
			return false;
		}

		storeInformationService.verifyBusinessHoursCreated();

		boolean barcodeExists = false;
		wLock.lock();
		try
		{
			// A label pending removal is dropped from all three structures so it can be stored
			// again with the new expiry. barcodeExists then makes the row be updated instead of
			// inserted. Example: a label pending at time 1000 that is registered until 5000 ends
			// up mapped to 5000 with state OK.
			if( pendingRemoval.contains( pBarcode ) )
			{
				pendingRemoval.remove( pBarcode );
				Long time = barcodeToTime.remove( pBarcode );
				if( time != null )
				{
					timeTobarcodes.remove( time, pBarcode );
				}
				barcodeExists = true;
			}
			if( barcodeToTime.containsKey( pBarcode ) )
			{
				log.trace( "L67456 : {} Trying to register ESL for Flash Led keep alive but esl esl is already registered", pBarcode );
				return false;
			}

			if( ! validationService.validate( pBarcode, EslFeature.FLASHING_LED ) )
			{
				log.debug( "L67460 : {} Trying to register ESL for Flash Led keep alive but esl does not support LED feature", pBarcode );
				return false;
			}

			barcodeToTime.put( pBarcode, keepAliveUntil );
			timeTobarcodes.put( keepAliveUntil, pBarcode );
		}
		finally
		{
			wLock.unlock();
		}
		if( barcodeExists )
		{
			repo.updateExisting( pBarcode, keepAliveUntil, LedKeepAliveState.OK );
		}
		else
		{
			repo.register( pBarcode, keepAliveUntil, LedKeepAliveState.OK );
		}
		log.debug( "L67468 : {} Sending Flash Led keep alive - Register, valid until: {}", pBarcode, new Date( keepAliveUntil ) );
		PLRequest plRequest = new PLRequest( PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, pBarcode, priority );
		plRequest.setCommandData( new PLRequestTypeDataLEDKeepAliveSetup( true, systemParameter.getBoolean( SystemParameters.STRONG_LED ) ) );
		plRequest.setRunAsNextCommand( pl );
		requestQueue.add( plRequest );
		return true;
	}
	
	/**
	 * Returns false only when the label is not registered. A label already pending removal returns
	 * true without sending another request.
	 */
	@Override
	public boolean unregister( final ValidESLBarcode pBarcode, boolean doTransmission, TransmissionPriority priority, PLRequestWaiterer pl )
	{
		wLock.lock();
		try
		{
			if( ! barcodeToTime.containsKey( pBarcode ) )
			{
				log.trace( "L67459 : {} Trying to unregister ESL for Flash Led keep alive but esl is not registered", pBarcode );
				return false;
			}
			if( pendingRemoval.contains( pBarcode ) )
			{
				log.debug( "L44610 : {} Keep Alive Service already contains esl in pending.", pBarcode );
				return true;
			}

			// With transmission, the label stays registered but pending until keepAliveSetupAck
			// removes it on the ACK of the setup request with false. Without transmission, it is
			// removed from memory at once and its row is deleted.
			if( doTransmission )
			{
				pendingRemoval.add( pBarcode );
			}
			else
			{
				Long time = barcodeToTime.remove( pBarcode );
				timeTobarcodes.remove( time, pBarcode );
				pendingRemoval.remove( pBarcode );
			}
		}
		finally
		{
			wLock.unlock();
		}
		if( doTransmission )
		{
			repo.updateExisting( pBarcode, LedKeepAliveState.REMOVAL_PENDING );
		}
		else
		{
			repo.deregister( pBarcode );
		}
		log.debug( "L67470 : {} Sending Flash Led keep alive - Unregister", pBarcode );
		if( doTransmission )
		{
			PLRequest plRequest = new PLRequest( PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, pBarcode, priority );
			plRequest.setCommandData( new PLRequestTypeDataLEDKeepAliveSetup( false, systemParameter.getBoolean( SystemParameters.STRONG_LED ) ) );
			plRequest.setRunAsNextCommand( pl );
			requestQueue.add( plRequest );
		}
		return true;
	}

	/**
	 * Spring delay values are in milliseconds, so the first run is one minute after start and each
	 * later run is twenty minutes after the previous one ends. Only the read lock is held, because
	 * the registry is read here but never changed.
	 */
	@Override
	@Scheduled( initialDelay = 1 * 60 * 1000, fixedDelay = 20 * 60 * 1000 )
	public void sendBroadcast()
	{
		rLock.lock();

		try
		{
			if( barcodeToTime.isEmpty() )
			{
				return;
			}
			
			if( !storeInformationService.isWithinBusinessHours( FLASH_LED_HEEP_ALIVE_START_OFFSET, 0 ) )
			{
				log.debug( "L44381 : Broadcast not sent for LED keep alive because it's trying to send outside of store business hours." );
				return;
			}

			Set<Subcell> d1Subcells = new HashSet<>();
			Set<Subcell> dmSubcells = new HashSet<>();
			// The subcells come from database rows, not from the in-memory maps. DM rows go to
			// dmSubcells, SEGMENT rows to d1Subcells, and rows of any other type are skipped. The
			// sets collapse rows that share a subcell into one entry.
			for( FlashLedKeepAliveDbService.TypeSubcell typeAndSubcell : repo.getTypeAndSubcell() )
			{
				try
				{
					Subcell subcell = subcellService.getSubcell( typeAndSubcell.getHomeSubcell() );
					EslDisplayType displayType = devCap.getDriverType( typeAndSubcell.getType().intValue() ).getDisplayType();
					if( ( displayType != EslDisplayType.DM ) && ( displayType != EslDisplayType.SEGMENT ) )
					{
						log.warn( "L44582 : According to database a {} has been added to keep alive. Only DM and segment supported. Ignoring.", displayType );
						continue;
					}
					if( displayType == EslDisplayType.DM )
					{
						dmSubcells.add( subcell );
						continue;
					}
					d1Subcells.add( subcell );
				}
				catch( NoSubcellFoundException e )
				{
					log.warn( "L44580 : Internal error, should never happen.", e );
				}
			}

			log.debug( "L44583 : Will transmit D1 Keep Alive in {}", d1Subcells );
			log.debug( "L45413 : Will transmit DM Keep Alive in {}", dmSubcells );
			if( d1Subcells.isEmpty() && dmSubcells.isEmpty() )
			{
				log.warn( "L44581 : Internal Error. This should never happen. No subcells to transmit LED Keep alive in." );
				return;
			}
			final boolean strongLed = systemParameter.getBoolean( SystemParameters.STRONG_LED );
			if( !d1Subcells.isEmpty() )
			{
				requestQueue.add( getPlRequest( d1Subcells, strongLed, EslDisplayType.SEGMENT ) );
			}
			if( !dmSubcells.isEmpty() )
			{
				requestQueue.add( getPlRequest( dmSubcells, strongLed, EslDisplayType.DM ) );
			}
			// One stats job is queued per label in barcodeToTime, which includes labels pending
			// removal.
			barcodeToTime.keySet().forEach( barcode -> {
				dispatcher.addBackgroundJob( FlashLedStatsJob.createBroadcastOn( barcode, FlashLedStatsJob.LedMode.getMode( strongLed ) ) );
			} );
		}
		finally
		{
			rLock.unlock();
		}
	}
	
	/**
	 * Builds one broadcast keep-alive request at BroadcastLedKeepAlive priority that covers every
	 * given subcell of a single display type.
	 */
	private PLRequest getPlRequest(Set<Subcell> subcells, boolean strongLed, EslDisplayType displayType)
	{
		PLRequest plRequest = new PLRequest( PLRequestType.FLASH_LED_KEEP_ALIVE, TransmissionPriority.BroadcastLedKeepAlive, displayType );
		final PLRequestTypeDataLED data = new PLRequestTypeDataLEDKeepAlive( subcells, (short) 1800, strongLed, null, displayType );
		plRequest.setCommandData( data );
		return plRequest;
	}

	/**
	 * The first run is 210 seconds after start, and each later run is 5 seconds after the previous
	 * one ends. The check under the read lock returns early unless the earliest expiry has passed.
	 * A ReentrantReadWriteLock cannot upgrade a held read lock, so the read lock is released
	 * before the write lock is taken, and emptiness and expiry are checked again under the write
	 * lock.
	 */
	@Override
	@Scheduled( initialDelay = 210 * 1000, fixedDelay = 5 * 1000 )
	public void cleanRegistry()
	{
		rLock.lock();
		try
		{
			if( barcodeToTime.isEmpty() )
			{
				return;
			}

			Iterator<Long> iter = timeTobarcodes.keySet().iterator();
			if( iter.hasNext() )
			{
				Long time = iter.next();
				if( time <= System.currentTimeMillis() )
				{
					// Expired entries exist; they are handled below under the write lock.
				}
				else
				{
					return;
				}
			}
		}
		finally
		{
			rLock.unlock();
		}
		wLock.lock();
		try
		{
			if( barcodeToTime.isEmpty() )
			{
				return;
			}

			// Keys are in ascending order, so the first future time ends the scan. Example: with
			// now at 5000 and keys 3000, 4000 and 9000, the first two groups are handled and the
			// scan returns at 9000.
			for( Long time : timeTobarcodes.keySet() )
			{
				if( time > System.currentTimeMillis() )
				{
					return;
				}
				for( ValidESLBarcode barcode : timeTobarcodes.get( time ) )
				{
					// Labels already pending have had their turn-off queued, so it is not queued
					// again on each 5-second run.
					if( pendingRemoval.contains( barcode ) )
					{
						continue;
					}

					// Each expired label gets a setup-off request and an LED-off request and is
					// then marked pending. It stays in both maps until keepAliveSetupAck removes
					// it.
					PLRequest plRequest = new PLRequest( PLRequestType.FLASH_LED_KEEP_ALIVE_SETUP, barcode, TransmissionPriority.UpdateBatch );
					plRequest.setCommandData( new PLRequestTypeDataLEDKeepAliveSetup( false, false ) );
					requestQueue.add( plRequest );

					plRequest = new PLRequest( PLRequestType.FLASH_LED, barcode, TransmissionPriority.UpdateBatch );
					plRequest.setCommandData( new PLRequestTypeDataLEDOff( FlashLedStatsJob.createOff( barcode ) ) );
					requestQueue.add( plRequest );

					pendingRemoval.add( barcode );
					repo.updateExisting( barcode, LedKeepAliveState.REMOVAL_PENDING );
				}
			}
		}
		finally
		{
			wLock.unlock();
		}
	}

	/**
	 * Only labels pending removal are removed here, so an ACK for any other label changes nothing.
	 * Unlike register and unregister, this method deletes the row while the write lock is still
	 * held.
	 */
	@Override
	public void keepAliveSetupAck( ValidESLBarcode pBarcode )
	{
		wLock.lock();
		try
		{
			log.debug( "L44609 : {} Keep Alive Service receives setup ACK for ESL", pBarcode );
			if( ! pendingRemoval.contains( pBarcode ) )
			{
				return;
			}

			Long time = barcodeToTime.remove( pBarcode );
			if( time != null )
			{
				log.debug( "L67965 : {} Keep Alive Service has ESL as pending removal, removing.", pBarcode );
				timeTobarcodes.remove( time, pBarcode );
				pendingRemoval.remove( pBarcode );
				repo.deregister( pBarcode );
			}
			else
			{
				log.trace( "L44597 : {} Trying to register ACK for setup ESL for Flash Led keep alive but esl is not registered", pBarcode );
				return;
			}
		}
		finally
		{
			wLock.unlock();
		}
	}

	// The keep alive key code is the system key code with its lowest bit flipped.
	public static short getKeepAliveKeyCode( boolean keepAlive )
	{
		// The cast keeps the low 16 bits of the system key code. Example: code 6 gives 7 when
		// keepAlive is true and stays 6 when it is false, because XOR with 0 leaves it unchanged.
		short systemKeyCode = (short) PLDBManager.getSingletonX().getSystemKeyCode();
		return (short) ( systemKeyCode ^ ( keepAlive ? (byte) 0x01 : (byte) 0x00 ) );
	}
}
