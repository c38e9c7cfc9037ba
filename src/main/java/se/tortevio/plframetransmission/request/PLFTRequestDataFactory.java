package se.tortevio.plframetransmission.request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;

/**
 * Resolves the transmission data object of a PLFTRequest, cast to the type the caller expects.
 *
 */
public class PLFTRequestDataFactory<T> {

	private static final Logger log = LogManager.getLogger(PLFTRequestDataFactory.class);

	/**
	 * Unchecked cast. A wrong T is only detected at the caller's assignment, as a
	 * ClassCastException. A null data object is returned as null.
	 */
	public static <T> T  getPLFTRequestData(PLFTRequest plftRequest, BasestationTypes bsType) {
		PLFTRequestData plftDataObject = plftRequest.getData(bsType);
		@SuppressWarnings("unchecked")
		T tmp = (T) plftDataObject;
		return tmp;
	}

	public static <T> T getPLFTRequestData(PLFTRequest plftRequest) {
		return getPLFTRequestData(plftRequest, null);
	}
}
