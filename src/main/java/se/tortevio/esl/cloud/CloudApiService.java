/*
 * Declares the cloud calls: checking registration state, registering the server with credentials,
 * pinging the server and requesting a store license.
 */
package se.tortevio.esl.cloud;

import java.io.IOException;
import java.net.URISyntaxException;

public interface CloudApiService {

	boolean isCloudRegistrationCompleted();

	ServerRegistrationResponse registerServer(String username, String password) throws IOException, URISyntaxException;

	String pingServer() throws IOException, URISyntaxException;

	String requestStoreLicense();
}
