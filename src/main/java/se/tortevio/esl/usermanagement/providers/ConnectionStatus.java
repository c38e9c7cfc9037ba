/*
 * Outcomes of a connection test: success or one of four error kinds.
 */
package se.tortevio.esl.usermanagement.providers;

public enum ConnectionStatus {
	SUCCESS,
	CONNECTION_ERROR,
	UNKNOWN_USER_PREFIX,
	UNKNOWN_GROUP_PREFIX,
	UNKNOWN_ERROR
}
