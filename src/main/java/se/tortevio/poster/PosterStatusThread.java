/*
 * Background loop that, every 30 seconds, compares each registered poster's last contact time from
 * PosterTimestampCache against that same delay. It queues a state-only update request whenever a
 * poster's OK or FAILED state changes or it is still waiting for its first state. The map of
 * registered posters is guarded by this object's lock, which register, unregister and each update
 * pass all take.
 */
package se.tortevio.poster;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.esl.server.ServerAlertServiceInternal;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.request.PLRequestTypeDataPosterStateUpdate;

public class PosterStatusThread implements  Runnable{

	private static final Logger log = LogManager.getLogger(PosterStatusThread.class);

	/**
	 * Equality and hash use the barcode only; state is the last value queued for that poster.
	 */
	@Getter
	@Setter
	@ToString
	@EqualsAndHashCode(of = "barcode")
	@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"barcode", "state"})))
	static private class PosterStatus {
		private ValidESLBarcode barcode;
		private ESLState state;
	}
	
	/**
	 * In milliseconds; it is both the sleep between passes and the longest gap since last contact
	 * that still counts as OK.
	 */
	private long delay = 30000;
	private final Map<ValidESLBarcode,PosterStatus> posterIds = new HashMap<>();
	
	@Autowired
	ServerAlertServiceInternal alertService;

	public void init(){
		new Thread(this, "PosterStatus").start();
	}
	
	@Override
	public void run() {
		// Runs forever; a failed pass or an interrupted sleep is logged and the loop goes on.
		while(true){
			try {
				updatePosterStatus();
			} catch (Exception e) {
				log.error("E70124 : Exception when running poster status job.",e);
			}
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				log.debug("D70125 : Sleep was interrupted.",e);
			}
		}
	}

	synchronized public void registerPoster(ValidESLBarcode barcode){
		// Registering again resets the poster to WAITING_FOR_UPDATE, so the next pass queues its
		// state even if it has not changed.
		posterIds.put(barcode,new PosterStatus(barcode,ESLState.WAITING_FOR_UPDATE));
	}
	
	synchronized public void unregisterPoster(ValidESLBarcode barcode){
		posterIds.remove(barcode);
	}
	
	synchronized private void updatePosterStatus(){
		for(Iterator<Entry<ValidESLBarcode, PosterStatus>> iter = posterIds.entrySet().iterator(); iter.hasNext();){
			Entry<ValidESLBarcode, PosterStatus> entry = iter.next();
			Date lastContacts = PosterTimestampCache.getLastContact(entry.getKey());
			// A poster never heard from gets Date(0), so the gap is huge and it counts as failed;
			// a contact 10 seconds ago gives 10000 < 30000, so OK.
			boolean okLastContact = (System.currentTimeMillis()-lastContacts.getTime()) < delay;
			// A request is queued only for a waiting poster or when OK-ness differs from the
			// stored state; for example, a stored OK with recent contact queues nothing.
			if(	entry.getValue().getState()==ESLState.WAITING_FOR_UPDATE || 
					(okLastContact != (entry.getValue().getState()==ESLState.OK))
				)
			{
				ESLState newState = okLastContact?ESLState.OK:ESLState.FAILED;
				PLRequest plRequest = new PLRequest(PLRequestType.UPDATE_STATE_ONLY,entry.getKey(), TransmissionPriority.UpdateBatch);
				plRequest.setCommandData(new PLRequestTypeDataPosterStateUpdate(newState));
				entry.getValue().setState(newState);
	        	PLRequestQueue.getInstance().add(plRequest);
			} 
		}
	}

}
