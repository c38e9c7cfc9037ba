/*
 * Declares access to an access code, both as a nullable Integer and as a short used for
 * transmission.
 */
package se.tortevio.plframetransmission.eslinfo;

public interface AccessCodeAccess {
	
	Integer getAccessCode();
	short getAccessCodeForTransmission();

}
