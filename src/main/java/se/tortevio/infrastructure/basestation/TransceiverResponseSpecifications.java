/*
 * Turns a transceiver request slice and its reply into a TransceiverResponse. It picks a
 * constructor from the reply length, the slice length and the slice's first byte, which it reads
 * as the command id. The last result is kept in a field that each call overwrites.
 */
package se.tortevio.infrastructure.basestation;

public class TransceiverResponseSpecifications {

	TransceiverResponse theTransceiverResponse;

	public TransceiverResponse getTRXResponse(byte byTRXAddress, byte[] abyTRXframe, byte[] abyTRXresponse) {

		// Empty replies are checked first, so the slice is never inspected for them.
		if (abyTRXresponse.length == 0) {

			theTransceiverResponse = new TransceiverResponse(abyTRXresponse);
		} else if (abyTRXframe.length > 0 && abyTRXframe.length < 3) {
			// For 1- or 2-byte slices the data array is zero-filled with the same length, and the
			// command id is 0.
			byte[] abyTRXData = new byte[abyTRXframe.length];
			theTransceiverResponse = new TransceiverResponse(byTRXAddress, abyTRXData, 0, abyTRXresponse);

		} else if (abyTRXframe[0] == 1 || abyTRXframe[0] == 0) {

			// Parameter response: address, parameter id and parameter value

			byte[] abyParamValue = new byte[abyTRXframe.length - 4];

			// Copies the bytes from index 3 up to, but not including, the last one, so a 7-byte
			// slice gives 3 value bytes. The slice needs at least 4 bytes.
			System.arraycopy(abyTRXframe, 3, abyParamValue, 0, abyTRXframe.length - 4);

			theTransceiverResponse = new TransceiverResponse(abyTRXframe[1], abyTRXframe[2], abyParamValue, abyTRXframe[0], abyTRXresponse);

		} else if (abyTRXframe[0] == 0 || abyTRXframe[0] == 2 || abyTRXframe[0] == 4 || abyTRXframe[0] == 5 || abyTRXframe[0] == 6 || abyTRXframe[0] == 7 || abyTRXframe[0] == 8 || abyTRXframe[0] == 9 || abyTRXframe[0] == 10 || abyTRXframe[0] == 11 || abyTRXframe[0] == 12 || abyTRXframe[0] == 13 || abyTRXframe[0] == 14 || abyTRXframe[0] == 15 || abyTRXframe[0] == 16 || abyTRXframe[0] == 17 || abyTRXframe[0] == 18 || abyTRXframe[0] == 19) {
			// Id 0 is already taken by the branch above, so only ids 2 and 4 to 19 reach here. For
			// a 6-byte slice, 3 bytes are copied from index 2 and the last byte is left out.
			byte[] abyTRXData = new byte[abyTRXframe.length - 3];

			System.arraycopy(abyTRXframe, 2, abyTRXData, 0, abyTRXframe.length - 3);

			// The address here comes from slice byte 1, not from the byTRXAddress argument.
			theTransceiverResponse = new TransceiverResponse(abyTRXframe[1], abyTRXData, abyTRXframe[0], abyTRXresponse);

		} else {

			theTransceiverResponse = null;
		}

		// When no branch matches, e.g. command byte 3, null is returned.
		return theTransceiverResponse;
	}

	/**
	 * Always returns null.
	 */
	public byte[] getData() {

		return null;

	}
}
