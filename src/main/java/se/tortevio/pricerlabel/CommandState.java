/*
 * UnLinkCommandIRKey, for one, returns DONE_PROCESS_NEXT or NACK_RESPONSE_SEND_TO_ROAMING,
 * depending on roaming.
 */
package se.tortevio.pricerlabel;

/**
 * What a command tells the life cycle after a request or response was processed.
 */
public enum CommandState {
	WAITING_FOR_RESPONSE,
	ESL_IN_ROAMING_WAITING_FOR_RESPONSE,
	NACK_RESPONSE_SEND_TO_ROAMING,
	DONE_PROCESS_NEXT,
	FAILED
}
