package se.tortevio.infrastructure.basestation;

/**
 * This class represents the data structure of a response from a Basestation.
 * 
 */
public class BasestationResponseIR {
	private byte commandID;
	private int nexceptionID;
	private byte[] abyResponseData;
	private byte byParamID;

	private TransceiverResponse theTransceiverResponse = null;
	private PLResponse thePLResponse = null;

	/**
	 * 
	 * It is used for fetching the responses from the Basestation IR.
	 * 
	 * @param nexceptionID
	 *            exception id sent by basestation
	 * @param abyResponseFrame
	 *            The whole frame with response data
	 */
	public BasestationResponseIR(int nexceptionID, byte[] abyResponseFrame) {
		this.nexceptionID = nexceptionID;
		// The frame must be at least 9 bytes; bytes 4, 7 and 8 are read unchecked. The length is
		// the two bytes joined as decimal text, so bytes 1 and 2 give 12, not 258.
		int nResponseLength1 = abyResponseFrame[7];
		int nResponseLength2 = abyResponseFrame[8];

		
		String szResponseLength1 = Integer.toString(nResponseLength1);
		String szResponseLength2 = Integer.toString(nResponseLength2);
		String szResponseLength = szResponseLength1.concat(szResponseLength2);

		// Data starts at index 9, and the length is capped to the bytes present, so a short frame
		// gives a shorter or empty array.
		int nResponseLength = boundedResponseLength(szResponseLength, abyResponseFrame.length - 9);
		abyResponseData = new byte[nResponseLength];
		for (int nCount = 0; nCount < nResponseLength; nCount++) {
			this.abyResponseData[nCount] = abyResponseFrame[nCount + 9];
		}
		this.commandID = abyResponseFrame[4];
	}

	/**
	 * Parses the frame like the other constructor and also keeps the param id.
	 */
	public BasestationResponseIR(int nexceptionID, byte byparamID, byte[] abyResponseFrame) {
		this.nexceptionID = nexceptionID;
		this.byParamID = byparamID;
		int nResponseLength1 = abyResponseFrame[7];
		int nResponseLength2 = abyResponseFrame[8];

		String szResponseLength1 = Integer.toString(nResponseLength1);
		String szResponseLength2 = Integer.toString(nResponseLength2);
		String szResponseLength = szResponseLength1.concat(szResponseLength2);

		int nResponseLength = boundedResponseLength(szResponseLength, abyResponseFrame.length - 9);
		abyResponseData = new byte[nResponseLength];
		for (int nCount = 0; nCount < nResponseLength; nCount++) {
			this.abyResponseData[nCount] = abyResponseFrame[nCount + 9];
		}
		this.commandID = abyResponseFrame[4];
	}

	/**
	 * Parses the response length and limits it to the data available in the frame.
	 */
	private static int boundedResponseLength(String szResponseLength, int nAvailable) {
		// With "12" and 20 bytes available this returns 12; with 5 available, 5. Unparsable text,
		// such as "1-5" from a negative byte, and negative values give 0.
		int nResponseLength;
		try {
			nResponseLength = Integer.parseInt(szResponseLength);
		} catch (NumberFormatException e) {
			return 0;
		}
		if (nResponseLength < 0) {
			return 0;
		}
		return Math.min(nResponseLength, Math.max(nAvailable, 0));
	}

	/**
	 * Method to return the paramID.
	 * 
	 * @return paramID
	 */
	public byte getparamID() {
		return byParamID;
	}

	/**
	 * Method to return the TransceiverResponse.
	 * 
	 * @return TransceiverResponse
	 */
	public TransceiverResponse getTransceiverResponse() {
		return theTransceiverResponse;
	}

	/**
	 * Method to return the commandID.
	 * 
	 * @return commandID
	 */
	public byte getCommandID() {
		return commandID;
	}

	/**
	 * Method to return the exceptionID.
	 * 
	 * @return exceptionID
	 */
	public int getExceptionID() {
		return nexceptionID;
	}

	/**
	 * Method to indiciate where an excpetion has occured while sending command
	 * 
	 * @return exception has occured
	 */
	public boolean hasExceptionOccured() {
		// Any nonzero exception id counts as an exception.
		return nexceptionID != 0;
	}

	/**
	 * Method to return the response data.
	 * 
	 * @return response data
	 */
	public byte[] getData() {
		// Returns the internal array, which is null after setToNull().
		return abyResponseData;
	}

	public byte[] getCheckSum(byte paramID) {
		return null;
	}

	/**
	 * Method to add a TransceiverResponse object.
	 * 
	 * @param theTransceiverResponse
	 */
	public void addTransceiverResponse(TransceiverResponse theTransceiverResponse) {

		this.theTransceiverResponse = theTransceiverResponse;
	}

	/**
	 * Method to add a PLResponse object.
	 * 
	 * @param oPLResponse
	 *            the PLResponse
	 */
	public void addPLResponse(PLResponse oPLResponse) {

		this.thePLResponse = oPLResponse;
	}

	/**
	 * Method to return the PL Response.
	 * 
	 * @return PLResponse
	 */
	public PLResponse getPLResponse() {
		return thePLResponse;
	}

	/*
	 * Returns the response data.
	 */
	public byte[] getBSResponse() {
		return abyResponseData;
	}

	/*
	 * Setting the data array to null to avoid memory leaks on basestation responses
	 */
	public void setToNull() {
		// After this, getData() and getBSResponse() return null.
		abyResponseData = null;
	}
	
	@Override
	public String toString() {
		return "BasestationResponseIR(commandID="+getCommandID()+")";
	}
}
