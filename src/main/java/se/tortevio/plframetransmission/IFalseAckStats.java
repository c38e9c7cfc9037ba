/*
 * Counts frames and false acks, and derives a false-ack level.
 */
package se.tortevio.plframetransmission;

public interface IFalseAckStats {

	void reset();

	void incFrames();

	void incFalseAcks();

	int getFalseAckLevel();

	int getTotalFrames();

	int getFalseAcks();

}
