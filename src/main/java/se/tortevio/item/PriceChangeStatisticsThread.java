/*
 * Runs two periodic jobs. The constructor schedules an ESL history task on a Timer at a configured
 * daily clock time. run, started on its own thread only when the statistics switch parameter is
 * on, asks the label service to update price display counts after each interval, but only while
 * the back office is idle, retrying every minute while it is busy.
 */
package se.tortevio.item;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

/**
 * This thread executes every ESL_HISTORY_SCAN_INTERVAL hours and updates the
 * price display count of the ESLs when the back office is idle.
 * It also schedules the daily ESL history task.
 * 
 */
public class PriceChangeStatisticsThread implements Runnable {
	private static final Logger log = LogManager.getLogger(PriceChangeStatisticsThread.class);
	long scanInterval; // Time between the statistics scans.
	private final long MILLISECONDS_IN_DAY = 86400000;
	private final long MILLISECONDS_IN_HOUR = 3600000;
	Timer timer = null;
	private final ServerStatusServiceInternal serverStatusService;

	/**
	 * Schedules the history task first; only run uses the server status service.
	 */
	public PriceChangeStatisticsThread() {
		taskingESLHistory();
		serverStatusService = PricerApplicationContextHolder.getBean( ServerStatusServiceInternal.class);
	}

	protected void taskingESLHistory() {
		try {
			ESLHistoryTask task = new ESLHistoryTask();
			String time = getSystemParameter().getString( SystemParameters.ESL_HISTORY_EXECUTION_TIME );
			// Expects hour:minute such as "02:30"; a missing token or non-number throws and is
			// caught below, so no task is scheduled.
			StringTokenizer sztTokenTime = new StringTokenizer( time, ":" );
			int hour = Integer.parseInt( sztTokenTime.nextToken() );
			int minute = Integer.parseInt( sztTokenTime.nextToken() );

			// Create a calendar representing today's defined time
			Calendar calendarNow = new GregorianCalendar();
			calendarNow.set( Calendar.HOUR_OF_DAY, hour );
			calendarNow.set( Calendar.MINUTE, minute );
			calendarNow.set( Calendar.SECOND, 0 );
			Date scheduledDate = calendarNow.getTime();
			Date currentDate = new Date();
			long factor = 0;
			// If today's time has passed, the first run moves to tomorrow: at 10:00 with 02:30
			// set, the delay is 24h minus 7.5h, giving 16.5h. Otherwise it waits the gap, for
			// example 4h from 10:00 to 14:00.
			if (scheduledDate.getTime() < currentDate.getTime()) {
				factor = currentDate.getTime() - scheduledDate.getTime();
				factor = MILLISECONDS_IN_DAY - factor;
				timer = new Timer();
				timer.scheduleAtFixedRate( task, factor, MILLISECONDS_IN_DAY );
			}
			else {
				factor = scheduledDate.getTime() - currentDate.getTime();
				timer = new Timer();
				timer.scheduleAtFixedRate( task, factor, MILLISECONDS_IN_DAY );
			}
		}
		catch (Exception e) {
			log.debug( "D18224 : Exception taskingESLHistory  ", e );
		}
	}

	/**
	 * Run tha price change statistics thread.
	 */
	public void runPriceChangeStatisticsThread() {
		// Create the statistics thread
		Thread thread = new Thread( this, "PriceChangeStatisticsThread" );
		thread.setPriority( Thread.NORM_PRIORITY );
		// Replaces the name given to the Thread constructor.
		thread.setName( "PriceChangeStats" );
		// When the switch is off the thread is never started.
		if (getSystemParameter().getBoolean( SystemParameters.PRICE_CHANGE_STATISTIC_SWITCH )) {
			// Start the PriceChangeStatistic thread
			thread.start();
		}
	}

	public SystemParameterInternal getSystemParameter() {
		return PricerApplicationContextHolder.getBean( SystemParameterInternal.class );
	}
	
	@Override
	public void run() {
		SystemParameterInternal systemParameter = getSystemParameter();
		// Hours become milliseconds, e.g. 6 gives 21,600,000; the long constant keeps the product
		// in long arithmetic.
		scanInterval = systemParameter.getInt( SystemParameters.ESL_HISTORY_SCAN_INTERVAL ) * MILLISECONDS_IN_HOUR; // Periodic time for scanning for price updates.
		while (true) {
			try {
				while (true) {
					Thread.sleep( scanInterval );
					if (isBackOfficeIdle()) {
						// Reread after each update, so a changed parameter applies from the next
						// cycle.
						scanInterval = systemParameter.getInt( SystemParameters.ESL_HISTORY_SCAN_INTERVAL ) * MILLISECONDS_IN_HOUR;
						PricerLabelServiceInternal pricerLabelService = PricerApplicationContextHolder.getBean( PricerLabelServiceInternal.class );
						pricerLabelService.updatePriceDisplayProbCount();
					}
					else {
						scanInterval = 60000; // Wait one minute.
					}
				}
			}
			catch (InterruptedException e) {
				// An interrupt only logs; the outer loop resumes with the current interval, so the
				// thread never ends.
				log.debug( "D18226 : Sleep interrupted  " , e);
			}
			catch (Exception e) {
				log.error( "E18232 : Exception in  Price Change Statistics  ", e);
			}
		}
	}
	
	private boolean isBackOfficeIdle() {
		Boolean b = (Boolean) serverStatusService.getValue( ServerStatusSubsystem.BACKOFFICE, ServerStatusKey.BACKOFFICE_IN_PROGRESS );
		// A missing status value counts as idle.
		return b == null || !b;
	}
}
