package se.tortevio.infrastructure.basestation;

/**
 * Builds PL responses from request and response frames.
 */
public  class PLResponseSpecification {
	PLResponse thePLResponse;
	
	/**
	 * Each call replaces the held response, so the field holds only the last one built.
	 */
	public  PLResponse getPLResponse(byte[] abyPLRequestFrame, byte[] abyPLResponceFrame){
		thePLResponse  = new PLResponse(abyPLRequestFrame, abyPLResponceFrame);
		return thePLResponse;
	}
}
