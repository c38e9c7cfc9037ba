/*
 * Outcome of a server registration: success, or no license.
 */
package se.tortevio.esl.cloud;

public enum ServerRegistrationResponse {
	SUCCESS,
	NO_LICENSE
}
