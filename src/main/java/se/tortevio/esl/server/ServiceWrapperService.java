package se.tortevio.esl.server;

/**
 * Controls the service that runs this server.
 */
public interface ServiceWrapperService {

	/** Stops the server and starts it again. */
	void restartService();
}
