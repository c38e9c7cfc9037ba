/*
 * Request data whose false-ack adjustment does nothing, so its frame chains are never padded with
 * extra rounds.
 */
package se.tortevio.plframetransmission.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Request data generator for DMMCMI
 */
public class PLFTRequestDataDMMCMI extends PLFTRequestData {

	private static final Logger log = LogManager.getLogger(PLFTRequestDataDMMCMI.class);

	public PLFTRequestDataDMMCMI(PLFTRequest plftRequest) {
		super(plftRequest);
	}


	@Override
	protected void doAdjustFalseAck(int level) {
	}
}
