/*
 * Four states a frame chain can hold; declaration order also fixes the ordinals.
 */
package se.tortevio.plframetransmission;

/**
 * Life cycle of a frame chain.
 */
public enum FrameChainState {
	READY,
	TRANSMITTING,
	TRANSMITTED,
	FAILED
}
