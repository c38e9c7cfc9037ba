/*
 * Keeps a per-barcode transmission record up to date as label requests go out and responses come
 * back. Each time, it loads the record from the DAO or creates one, changes it, and saves it
 * within a transaction. Link requests reset the subcell time reference. Responses add frame and
 * acknowledgement counts, and for roaming they add ESL work time: the home subcell's transmission
 * time elapsed since that reference. Broadcast barcodes are skipped, and poster labels get at most
 * their last-update time.
 */
package se.tortevio.pricerlabel;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.jpa.entity.EslTransmissionInfoEntity;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataImpl;
import se.tortevio.plframetransmission.response.ResponseInfoList;
import se.tortevio.pricerlabel.service.EslTransmissionInfoDao;

@Service("EslTimeTracker")
public class EslTimeTrackerImpl implements EslTimeTracker {
	private static final Logger log = LogManager.getLogger(EslTimeTrackerImpl.class);

    private final EslTransmissionInfoDao transInfoService;

    @Autowired
	public EslTimeTrackerImpl(EslTransmissionInfoDao transInfoService) {
        this.transInfoService = transInfoService;
    }

    private void trackLastUpdateTime(EslTransmissionInfoEntity entity) {
    	entity.setLastupdatetime(getNow());
    }

    /** {@inheritDoc} */
	@Override
    @Transactional
    public void trackOnRequest(PricerLabel pricerLabel, PLRequest plRequest) {
        // Broadcast barcodes get no record; nothing is read or saved for them.
        if (pricerLabel.getBarcode().isBroadcastESL()) {
            return;
        }

        // On the request side only link requests are tracked; for any other type the record stays
        // untouched until the response.
        if (plRequest.isOfType(PLRequestType.LINK)) {
        	trackLinkTime(pricerLabel);
        }
	}

    /** {@inheritDoc} */
    @Override
    @Transactional
    public void trackOnResponse(PricerLabel pricerLabel, PLFTResponse plftResponse) {
        if (pricerLabel.getBarcode().isBroadcastESL()) {
            return;
        }

        // The type comes from the request, but isRoaming is asked of the response, so a
        // non-roaming request answered as roaming still skips the last-OK update.
        PLRequestType plRequestType = plftResponse.getPlftRequest().getPLRequestType();
    	EslTransmissionInfoEntity entity = getOrCreate(pricerLabel);

    	if (!pricerLabel.hasEslFeature(EslFeature.POSTER)) {

    		if (plRequestType != PLRequestType.ROAMING && !plftResponse.isRoaming()) {
    			trackLastOkUpdate(entity);
    		}

    		trackNumberofFrames(entity, plftResponse);

	    	// Work time is credited before the reference moves. With reference 1000 and subcell
	    	// total 1600, 600 is added and the reference becomes 1600. Swapping the two calls
	    	// would always add zero.
	    	if (plRequestType == PLRequestType.ROAMING) {
	    		long subcellTransTime = pricerLabel.getHomeSubcell().getTotalTransmissionTime();
	    		trackCommunicationTime(entity, subcellTransTime);
	    		trackSubcellTimeRef(entity, subcellTransTime);
	    	}

    	}

    	// Roaming responses leave the last-update time alone; every other response, poster or not,
    	// sets it to now.
    	if (plRequestType != PLRequestType.ROAMING) {
    		trackLastUpdateTime(entity);
    	}

    	// The record is saved even when nothing in it changed, for example for a roaming poster.
    	transInfoService.save(entity);
    }

	/**
	 * Posters keep a zero reference. Other labels take their home subcell's current total
	 * transmission time as the baseline for later roaming work-time sums. The link time is set to
	 * now and the record is saved at once.
	 */
	private void trackLinkTime(PricerLabel pricerLabel) {
		long subcellTimeRef = 0;

		boolean isPoster = pricerLabel.getDeviceCapabilities().getDriverType().getDisplayType() == EslDisplayType.POSTER;
		if (!isPoster) {
			subcellTimeRef = pricerLabel.getHomeSubcell().getTotalTransmissionTime();
		}

		EslTransmissionInfoEntity entity = getOrCreate(pricerLabel);
		entity.setSubcelltimeref(subcellTimeRef);
		entity.setLastlinktime(getNow());
		transInfoService.save(entity);
    }

	/**
	 * Returns the stored record or a new unsaved one; a new record persists only once a caller
	 * saves it.
	 */
	private EslTransmissionInfoEntity getOrCreate(PricerLabel pricerLabel) {
		EslTransmissionInfoEntity entity = transInfoService.find(pricerLabel.getBarcode());
    	if (entity == null) {
    		entity = EslTransmissionInfoEntity.createWithLinkedNow(pricerLabel.getBarcode());
    	}

		return entity;
    }

	private void trackSubcellTimeRef(EslTransmissionInfoEntity entity, long subcellTransTime) {
    	entity.setSubcelltimeref(subcellTransTime);
    }

	private void trackCommunicationTime(EslTransmissionInfoEntity entity, long subcellTransTime) {
    	long timeDuration = subcellTransTime - entity.getSubcelltimeref();
    	long eslWorkTime = timeDuration + entity.getEslworktime();
    	entity.setEslworktime(eslWorkTime);

    	log.debug("D42011 : {} ESL Worktime was recorded, time: {}", entity.getBarcode(), eslWorkTime);
    }

	private void trackNumberofFrames(EslTransmissionInfoEntity entity, PLFTResponse plftResponse) {
    	// The frames come from request data the factory rebuilds from the frame-transmission
    	// request. Only frames that are both transmitted and acknowledged count as ACKs and feed
    	// the strength sums.
    	List<Frame> responses = ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftResponse.getPlftRequest())).getFrames();
    	int noOfACKFrames = 0;
    	int responsesTotalAckStrengthSqr = 0;
    	// The entity accumulates this sum and the sum of squares.
    	int responsesTotalAckStrength = 0;
    	for (Frame response : responses) {
    		if (response != null && response.isTransmitted() && response.isAcknowledged()) {
    			noOfACKFrames++;

    			ResponseInfoList ackResponseList = PLFTResponseDataImpl.calculateResponseInfo(response);
    			int ackStrength = ackResponseList.getTotalAckStrength();
        		responsesTotalAckStrength += ackStrength;
    			// For example, ACK strengths 3 and 4 add 7 to the plain sum and 9 + 16 = 25 to the
    			// sum of squares.
    			responsesTotalAckStrengthSqr += (ackStrength * ackStrength);
    		}
    	}

    	// The frame total comes from getNoOfFrames, not from the loop above, so it can differ from
    	// the number of frames inspected.
    	int numberOfFrames = ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftResponse.getPlftRequest())).getNoOfFrames();

    	// All four counters accumulate over the record's life; nothing here resets them.
    	entity.setFrametransmitted(entity.getFrametransmitted() + numberOfFrames);
    	entity.setAckreceived(entity.getAckreceived() + noOfACKFrames);
        entity.setAckstrength(entity.getAckstrength() + responsesTotalAckStrength);
        entity.setAckstrengthsqr(entity.getAckstrengthsqr() + responsesTotalAckStrengthSqr);


    }

	private void trackLastOkUpdate(EslTransmissionInfoEntity entity) {
    	entity.setLastokupdate(getNow());
    }

	private Timestamp getNow() {
    	return new Timestamp(Calendar.getInstance().getTime().getTime());
    }
}
