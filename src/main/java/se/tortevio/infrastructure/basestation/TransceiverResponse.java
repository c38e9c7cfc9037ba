/*
 * Holds one transceiver reply as built by TransceiverResponseSpecifications: the transceiver
 * address, command id, an optional parameter id and value, and the raw response bytes. The first
 * response byte is kept as an exception code, and hasExceptionOccured reports true for any nonzero
 * value.
 */
package se.tortevio.infrastructure.basestation;

public class TransceiverResponse {

	private byte TRXAddress;

	private int nTRXCommandID;

	private int nParamID;

	private final byte byExceptionID;

	private byte[] abyParamData;

	private byte[] abyTRXresponse;

	/**
	 * Used for an empty reply: only the exception code is set, to 0, so hasExceptionOccured is
	 * false and the other getters return null or 0.
	 */
	public TransceiverResponse(byte[] abyTRXResponce) {
		byExceptionID = 0;
	}

	public TransceiverResponse(byte TRXAddress, byte[] abyTRXdata, int nTRXCommandID, byte[] abyTRXresponse) {
		this.TRXAddress = TRXAddress;
		this.nTRXCommandID = nTRXCommandID;
		// The response must hold at least one byte, because index 0 is read here.
		this.byExceptionID = abyTRXresponse[0];
		this.abyTRXresponse = abyTRXresponse;

	}

	public TransceiverResponse(byte TRXAddress, int paramID, byte[] paramdata, int nTRXCommandID, byte[] abyTRXresponse) {
		this.TRXAddress = TRXAddress;
		this.nParamID = paramID;
		this.abyParamData = paramdata;
		this.nTRXCommandID = nTRXCommandID;
		this.byExceptionID = abyTRXresponse[0];
		this.abyTRXresponse = abyTRXresponse;
	}

	/**
	 * The narrowing cast keeps the low 8 bits, so 256 would come back as 0.
	 */
	public byte getTRXCommandID() {
		final byte byCommandID = (byte) nTRXCommandID;

		return byCommandID;
	}

	public byte[] getparametervalue() {
		return abyParamData;
	}

	public byte[] getData() {

		return abyTRXresponse;
	}

	public byte getTRXAddress() {
		return TRXAddress;
	}

	/**
	 * Returns 0 when the object was built without a parameter id.
	 */
	public byte getParamID() {
		return (byte) nParamID;
	}

	public boolean hasExceptionOccured() {

		boolean bException = false;
		if (byExceptionID == 0) {

			bException = false;

		} else {

			bException = true;

		}
		return bException;
	}
}
