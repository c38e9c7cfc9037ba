package se.tortevio.pricerlabel;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Keeps track of the next transmit time per ESL.
 */
public interface NextTransmitTimeService {
	/**
	 * Times are epoch milliseconds. A result of 0 means no time is recorded.
	 */
	long getNextTransmitTime(ValidESLBarcode plid);
	void updateNextTransmitTime(ValidESLBarcode plid, long time);
}
