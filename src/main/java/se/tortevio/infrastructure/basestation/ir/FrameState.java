/*
 * Tracks where a single PL frame stands in its send-and-acknowledge cycle.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 * Life cycle of a PL frame: ready to send, sent and waiting, then acknowledged or not.
 */
public enum FrameState {
	READY,
	TRANSMITTING,
	ACK_RECEIVED,
	NACK_RECEIVED
}
