package se.tortevio.infrastructure.basestation;

/**
 * Holds the response frame of a PL request.
 */
public class PLResponse {

	private byte[] abyPlResponce;

	/**
	 * default constructor
	 */
	public PLResponse() { }

	/**
	 * Constructor.
	 *
	 * @param	abyPLRequestFrame the request frame
	 * @param	abyPLResponceFrame the response frame
	 */
	public PLResponse( byte[] abyPLRequestFrame, byte[] abyPLResponceFrame ) {
		abyPlResponce = abyPLResponceFrame;
	}

	/**
	 * Gets full PL frame
	 *
	 * @return the response frame
	 */
	public byte[] getPLFrame() {
		return abyPlResponce;
	}

}
