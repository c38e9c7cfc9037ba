/*
 * Declares a no-argument connection test returning a ConnectionStatus.
 */
package se.tortevio.esl.usermanagement.providers;

public interface ConnectionTester {

	ConnectionStatus testConnection();
}
